/*
 * Checks the app's exchanges with the maker's server: fetching and storing the meter's key during
 * the handshake, refusing badly signed key requests, downloading the welcome picture, checking for
 * updates and reporting a locked TP. host.server records each requested path in requests and each
 * report line in reports, and answers with whatever version it is given. start sets that version
 * to 1.1 before each test, so the update tests see a newer version unless a test lowers it. Counts
 * are taken relative to a value read first, because requests may already hold paths from earlier
 * work.
 */
package com.galvinix.galvinix;

import static com.galvinix.galvinix.SatFinderApp.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The maker's server: the meter's key, signed requests, the welcome picture, updates, lock reports. */
public class MakerServerTest extends OnHost {

    @Before
    public void start() {
        // JUnit runs a superclass's @Before methods first, so OnHost.newHost has already made host
        // and host.server exists here.
        host.server.version = "1.1";
    }

    long asked(String path) {
        // Counts how often path was requested. The list is copied first, so the stream works on a
        // snapshot while more requests may be appended.
        return new ArrayList<>(host.server.requests).stream().filter(path::equals).count();
    }

    @Test
    public void theHandshakeFetchesTheMetersKeyOnceAndThenUsesTheStoredOne() {
        long before = asked("/challenge");
        connected();
        // The first connect adds exactly one key request. From then on the key comes from what the
        // app stored under the meter's serial.
        assertEquals(before + 1, asked("/challenge"));
        assertArrayEquals(host.meter.key, app.getSnKey(host.meter.serial));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "sn").exists());   // not where other apps read
        // Two clicks disconnect and then connect again, which runs a second handshake. The count
        // staying at before + 1 shows that this handshake used the stored key.
        host.click("action_connect");
        host.click("action_connect");
        assertTrue(host.runUntil(8000, () -> app.clientHandshaked));
        assertEquals(before + 1, asked("/challenge"));
    }

    @Test
    public void aWrongStoredKeyIsRefusedByTheMeterAndTheLinkDropped() {
        host.launch();
        // Stores a 16-byte key under the meter's serial before the first tap, so the handshake
        // uses it instead of asking the server; the test expects the meter to refuse it.
        app.setSnKey("0047a1e5000c3b17", new byte[16]);
        host.click("idImgWelcome");
        // The link comes up first and drops afterwards, so both waits are needed. clientHandshaked
        // staying false shows that no session was agreed.
        assertTrue(host.runUntil(8000, () -> app.btConnected));
        assertTrue(host.runUntil(8000, () -> !app.btConnected));   // more than 10 failures close the link
        assertFalse(app.clientHandshaked);
    }

    @Test
    public void aWronglySignedRequestOrAnUnknownSerialIsRefused() {
        List<Message> got = Collections.synchronizedList(new ArrayList<>());
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each message is copied, because the looper recycles a Message once handleMessage
                // returns and its fields would no longer hold what was sent.
                got.add(Message.obtain(msg));
            }
        };
        File dir = Environment.getExternalStorageDirectory();
        String serial = "0047a1e5000c3b17";
        // The meter's own serial, with a made-up time and code, is expected to be refused as
        // wrongly signed.
        new HttpDownload(2, "http://api.vendor.example/challenge?loc=&id=" + serial + "&time=1&code=00000000", dir, "sn", serial, false, handler).start();
        // A serial that is not the meter's is expected to be refused as well.
        new HttpDownload(2, "http://api.vendor.example/challenge?loc=", dir, "sn", "0000000000000000", true, handler).start();
        // The result of runUntil is not checked. The loop below then requires that every message
        // that did arrive carries a negative arg2.
        host.runUntil(5000, () -> got.stream().filter(m -> m.arg2 == -4).count() == 2);
        for (Message m : got)
            assertTrue(m.arg2 < 0);   // refused: no file
        got.clear();
        // The same serial over https with the flag set is expected to succeed: one message with
        // arg2 0, and in obj the file holding exactly the meter's key.
        new HttpDownload(2, "https://api.vendor.example/challenge?loc=", dir, "sn", serial, true, handler).start();
        host.runUntil(5000, () -> got.size() == 1);
        assertEquals(0, got.get(0).arg2);
        assertArrayEquals(host.meter.key, HttpDownload.getBytesFromFile((File) got.get(0).obj));
    }

    @Test
    public void theWelcomePictureIsDownloadedAndShownOnTheNextStart() {
        host.main();
        File picture = new File(Environment.getExternalStorageDirectory(), "welcome");
        assertTrue(host.runUntil(5000, picture::exists));
        host.run(500);
        host.close();
        WelcomeActivity welcome = (WelcomeActivity) host.launch();
        // On this second launch the picture saved by the first run exists, so welcomeFromNet is
        // expected to be true.
        assertTrue(welcome.welcomeFromNet);
        host.click("idImgWelcome");
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Skips started activities that are not ACTION_VIEW, such as the main screen the tap also
        // opens, until the web link is found.
        while (link != null && !Intent.ACTION_VIEW.equals(link.getAction()))
            link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://api.vendor.example/", link.getDataString());
    }

    @Test
    public void aNewerVersionIsDownloadedNotifiedAndOfferedOnTheNextStart() {
        host.main();
        File apk = new File(app.getFilesDir(), "GalvinixUpdate.apk");   // where no other app writes
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The update is expected to post exactly one notification once the APK is in place.
        assertTrue(host.runUntil(5000, () -> shadowOf(nm).size() == 1));
        assertTrue(apk.exists());
        // NewVersion takes the 1.1 that start made the server report.
        assertEquals("1.1", app.NewVersion);
        host.close();
        Activity welcome = host.launch();
        // The next launch is expected to start an installer intent with the APK MIME type and to
        // finish the welcome screen instead of going on.
        Intent offer = shadowOf(welcome).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", offer.getType());
        assertTrue(welcome.isFinishing());
        host.run(50);
        assertTrue(apk.delete());   // no apk: downloaded again
        host.launch();
        // With the APK gone, the launch is expected to toast check update and fetch the file
        // again.
        assertTrue(ShadowToast.showedToast("check update"));
        assertTrue(host.runUntil(5000, apk::exists));
    }

    @Test
    public void theSameVersionDownloadsNothing() {
        // This matches the app's own version, as NewVersion staying 1.0 shows, so no APK should be
        // fetched.
        host.server.version = "1.0";
        host.main();
        // Waits for the version file request, then a further second in which a download could
        // start before the checks run.
        host.runUntil(2000, () -> asked("/update/version.txt") > 0);
        host.run(1000);
        assertEquals("1.0", app.NewVersion);
        assertFalse(new File(app.getFilesDir(), "GalvinixUpdate.apk").exists());
    }

    @Test
    public void aLockedTpIsReportedAndArrivesDecoded() {
        int before = host.server.reports.size();
        host.main();
        assertTrue(host.runUntil(10000, () -> host.server.reports.size() > before));
        // The first report after the count read earlier must be exactly this text. 5150/5750 is
        // the LNB pair the meter's antenna config holds, which MeterLinkTest also expects.
        assertEquals("sn=0047a1e5000c3b17 lnb=5150/5750 sat=115.5E 22k=2 tp=3840/0/27500", host.server.reports.get(before));
    }
}
