/*
 * Checks the screens reached from the start: the timed switch from WelcomeActivity to
 * MainActivity, links opened by ACTION_VIEW intents, and the compass after a GPS fix. It also
 * covers the azimuth and location texts and the About, Help and Tips items. Fixes and azimuth are
 * fed through host.gpsFix and host.azimuth. Results are read back from views or, for the compass,
 * from fields of its view.
 */
package com.galvinix.galvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

/** Welcome, pointing, About, Tips and Help, from the start. */
public class ScreensTest extends OnHost {

    String text(int id) {
        return ((TextView) host.front().findViewById(id)).getText().toString();
    }

    /**
     * Drains the started activities until it reaches an ACTION_VIEW one, skipping screens opened
     * along the way; it returns null when none is left.
     */
    Intent nextView() {
        Intent i;
        do
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (i != null && !Intent.ACTION_VIEW.equals(i.getAction()));
        return i;
    }

    @Test
    public void welcomeOpensMainAfterThreeSeconds() {
        // The threads alive before launch, so that after close only threads started by the screens
        // are checked. java.util.Timer names its threads Timer- followed by a number.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        host.launch();
        // Two seconds in, the welcome screen still shows; the switch is expected within three
        // more.
        host.run(2000);
        assertTrue(host.front() instanceof WelcomeActivity);
        assertTrue(host.runUntil(3000, () -> host.front() instanceof MainActivity));
        assertEquals(1, host.stack.size());
        host.close();   // no timer of the screens outlives them
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));
    }

    @Test
    public void aTapOnWelcomeOpensMainAndTheWebLink() {
        host.main();
        assertTrue(host.front() instanceof MainActivity);
        assertEquals("http://api.vendor.example/", nextView().getDataString());
    }

    double compass(String field) {
        // Reads the named double field of the compass view through AppRunner.field.
        return (Double) AppRunner.field(host.front().findViewById(R.id.idMainCompass), field);
    }

    @Test
    public void aGpsFixPointsTheCompassAtAnEasternSatellite() throws Exception {
        host.main();
        host.gpsFix(22.3, 114.2);
        assertTrue(host.runUntil(2000, () -> text(R.id.idTxtLocation).equals("22.3 N 114.2 E")));
        // The satellite is 1.3° east of the observer, and 180 - atan(tan 1.3° / sin 22.3°) = 180 -
        // 3.4 = 176.6.
        assertEquals(176.6, compass("satAngle"), 0.1);   // ChinaSat 6B, 115.5 E: a little east of south
        assertEquals(63.88, compass("satE"), 0.01);
        assertEquals(3.17, compass("satP"), 0.01);
    }

    @Test
    public void aWesternSatelliteIsPointedWestOfSouth() throws Exception {
        host.main();
        host.pick(R.id.idSpMainSatList, 7);   // Galaxy 19, 97 W
        host.gpsFix(40.0, -75.0);
        assertTrue(host.runUntil(2000, () -> text(R.id.idTxtLocation).equals("40.0 N 75.0 W")));
        // 97 W is 22° west of 75 W, and 180 + atan(tan 22° / sin 40°) = 180 + 32.2 = 212.2, within
        // 0.1 of 212.1.
        assertEquals(212.1, compass("satAngle"), 0.1);
        assertEquals(38.52, compass("satE"), 0.01);
        host.fix = null;
        host.click("idImgBtnLocation");
        host.gpsFix(-23.5, -46.6);   // south of the equator: measured from north, west is above 180
        assertTrue(host.runUntil(2000, () -> text(R.id.idTxtLocation).equals("23.5 S 46.6 W")));
        // Here the satellite is 50.4° west of the observer, and 360 - atan(tan 50.4° / sin 23.5°)
        // = 360 - 71.7 = 288.3.
        assertEquals(288.3, compass("satAngle"), 0.1);
    }

    @Test
    public void theOrientationSensorFillsTheAzimuthAndTheLocationButtonAsksAgain() {
        host.main();
        host.azimuth = 123f;
        // The sensor's 123 is shown with one decimal and a degree sign.
        assertTrue(host.runUntil(2000, () -> text(R.id.idTxtAzimuth).equals("123.0°")));
        host.gpsFix(22.3, 114.2);
        assertTrue(host.runUntil(2000, () -> text(R.id.idTxtLocation).equals("22.3 N 114.2 E")));
        host.gpsFix(-33.9, 18.4);
        host.run(300);
        assertEquals("22.3 N 114.2 E", text(R.id.idTxtLocation));   // one fix, then no more updates
        host.fix = null;
        host.click("idImgBtnLocation");
        // The button first shows strGettingLocation, and the next fix then replaces it.
        assertEquals(host.front().getString(R.string.strGettingLocation), text(R.id.idTxtLocation));
        host.gpsFix(-33.9, 18.4);
        assertTrue(host.runUntil(2000, () -> text(R.id.idTxtLocation).equals("33.9 S 18.4 E")));
    }

    @Test
    public void aboutOpensTheWebsite() {
        host.main();
        host.click("asItemAbout");
        assertTrue(host.front() instanceof AboutActivity);
        // Drains the VIEW intent that the welcome tap already opened, so the next one found is
        // About's website link.
        nextView();
        host.click("idAboutWebSiteVal");
        assertEquals("http://api.vendor.example/", nextView().getDataString());
    }

    @Test
    public void tipsLoadTheTipsPageAndHelpShowsItsTitle() {
        host.main();
        host.click("asItemHelp");
        // Help is expected only to toast its title.
        assertTrue(ShadowToast.showedToast("Help"));
        host.click("asItemTips");
        WebView web = host.front().findViewById(R.id.webTips);
        assertEquals("https://tips.example/GalviNix/README.md", shadowOf(web).getLastLoadedUrl());
    }
}
