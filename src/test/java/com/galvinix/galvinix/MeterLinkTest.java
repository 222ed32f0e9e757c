/*
 * Drives the app against host.meter, a Meter, and checks both what the screens show and what
 * reaches the meter: version, signal and lock, antenna config, TP search, disconnect and session
 * recovery. Each test starts connected, because start waits for the handshake through
 * OnHost.connected. Assertions often read Meter's public fields tuned, lnb1, lnb2, k22 and diseqc
 * to see which commands arrived and with what data. The last test bypasses the screens: it calls
 * the private native_dl_send by reflection over a link of its own and checks the status returned
 * for single frames.
 */
package com.galvinix.galvinix;

import static com.galvinix.galvinix.SatFinderApp.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvinix.stubs.Meter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;

/** The meter link: handshake over Bluetooth LE, signal, antenna config, TP search, disconnect, frames. */
public class MeterLinkTest extends OnHost {
    MainActivity main;

    @Before
    public void start() {
        // Runs after OnHost.newHost, since JUnit runs superclass @Before methods first, so host
        // already exists.
        main = connected();
    }

    String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void connectsOverBluetoothAtStartAndAboutShowsTheMetersVersion() {
        assertTrue(app.btConnected);
        assertTrue(ShadowToast.showedToast("Connected"));
        Menu menu = host.menu();
        assertEquals(R.drawable.ic_bluetoothconnected, shadowOf(menu.findItem(R.id.action_connect).getIcon()).getCreatedFromResId());
        host.click("asItemAbout");
        assertEquals("1.0", text(host.front(), R.id.aboutVersion));
        // Meter's command 1 replies with its version string. The app is expected to show that
        // string and to parse its trailing api:0102 as 102.
        assertEquals("GalviNix meter stand-in 1.0 api:0102", text(host.front(), R.id.idStbVersion));
        assertEquals(102, app.apiVersion);
    }

    @Test
    public void aReceivedTpShowsLiveSignalAndOneNotReceivedShowsNone() {
        // 82% and 71% come from the table TP the meter receives. Its command 4 replies with
        // strength, quality and a lock byte of 1 when receiving() matches the tuned TP and antenna
        // config.
        assertTrue(host.runUntil(4000, () -> text(main, R.id.idTxtStrength).equals("82%")));
        assertEquals("71%", text(main, R.id.idTxtQuality));
        CircleBarView bar = main.findViewById(R.id.idMainSignalbar);
        assertTrue(bar.getLock());
        host.pick(R.id.idSpMainTpList, 1);   // 3880/V, not in the meter's table
        // For a TP not in the table, receiving() returns null and command 4 replies with three
        // zero bytes. The lock therefore goes false and strength falls to 0%.
        assertTrue(host.runUntil(4000, () -> !bar.getLock()));
        host.run(1500);
        assertEquals("0%", text(main, R.id.idTxtStrength));
        // Meter's command 9 stores frequency, symbol rate and polarization as the app sent them; 1
        // is the V of the picked entry.
        assertArrayEquals(new int[]{3880, 27500, 1}, host.meter.tuned);
    }

    @Test
    public void theMetersAntennaConfigShowsAndAChangedOneReachesIt() {
        // Position 3 has to come from the meter's command 19 reply, which carries lnb1, lnb2, k22
        // and diseqc.
        assertTrue(host.runUntil(3000, () -> ((Spinner) main.findViewById(R.id.idSpMainAntenna)).getSelectedItemPosition() == 3));
        assertEquals(3, app.antennaSet.lnb_type);   // 5150/5750, as the meter holds it
        host.click("idBtnMainAntenna");
        host.pick(R.id.idSpAntennaLnbFreqValue, 1);
        host.pick(R.id.diseqcValue, 2);
        host.click("idImgBtnAntennaOk");
        // OK sends command 8. The meter reads two 16-bit big-endian frequencies, then one byte
        // each for 22k and DiSEqC. For example, 9750 is 0x2616 and arrives as bytes 0x26, 0x16.
        assertTrue(host.runUntil(3000, () -> host.meter.lnb1 == 9750));
        assertEquals(10700, host.meter.lnb2);
        assertEquals(2, host.meter.k22);   // LNB 0..2 lock 22k to Auto
        assertEquals(2, host.meter.diseqc);
        assertEquals(1, ((Spinner) main.findViewById(R.id.idSpMainAntenna)).getSelectedItemPosition());
        host.click("idBtnMainAntenna");
        host.pick(R.id.idSpAntennaLnbFreqValue, 5);
        host.click("idImgBtnAntennaCancel");
        host.run(1000);
        assertEquals(9750, host.meter.lnb1);   // Cancel sends nothing and keeps the settings
        assertEquals(1, app.antennaSet.lnb_type);
        assertEquals(2, app.antennaSet.k22);
    }

    @Test
    public void twoRepliesWaitingForTheScreenKeepTheirOwnCommands() throws Exception {
        // Cleared first, so the final check proves that the version reply of this test was
        // applied.
        app.stbVersion = "";
        app.satMsgManager.postMsg(0, new SatMsgManager.SatMsg(SatMsgManager.SatMsg.MSG_GET_VERSION));
        app.satMsgManager.postMsg(0, new SatMsgManager.SatMsg(SatMsgManager.SatMsg.MSG_GET_ANTENNA));
        // Both replies wait for the main looper at the same time. If handling one of them took the
        // other's command, stbVersion would not end up as the meter's version string.
        Thread.sleep(1500);   // both answered before the main looper runs
        host.run(50);
        assertEquals("GalviNix meter stand-in 1.0 api:0102", app.stbVersion);
    }

    @Test
    public void everyLnbTypeIsFoundAgainFromItsFrequencies() {
        for (int type = 0; type < main.getResources().getStringArray(R.array.sa_lnb_frq).length; type++) {
            AntennaActivity.Lnb lnb = new AntennaActivity.Lnb();
            lnb.type = type;
            lnb.type2lnb();
            AntennaActivity.Lnb back = new AntennaActivity.Lnb();
            back.lnb1 = lnb.lnb1;
            back.lnb2 = lnb.lnb2;
            // Set to -1 so that the assert shows lnb2type found the type, instead of a value left
            // in the field passing by chance.
            back.type = -1;
            back.lnb2type();
            assertEquals(type, back.type);
        }
    }

    @Test
    public void tpSearchListsTheMetersChannelNames() {
        assertTrue(host.runUntil(4000, () -> ((CircleBarView) main.findViewById(R.id.idMainSignalbar)).getLock()));
        host.click("action_tp_search");
        Activity pop = host.front();
        assertTrue(pop instanceof PopChannelsActivity);
        Button ok = pop.findViewById(R.id.btnPopChannelOK);
        // Command 5 collects the channel names of the TP the meter receives. Command 6 then
        // returns them one index at a time, with empty data past the end; the matched TP has three
        // names.
        assertTrue(host.runUntil(8000, () -> ok.getText().toString().equals("Channels found: 3")));
        ListView list = pop.findViewById(R.id.tvList);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Sport HD", app.popTvList.get(1).get("name"));
    }

    @Test
    public void tpSearchWithoutLockOnlyTells() {
        // Entry 1 is not in the meter's table, so the lock goes away. The search item is then
        // expected only to toast strTpUnlock, without opening a screen.
        host.pick(R.id.idSpMainTpList, 1);
        host.click("action_tp_search");
        assertEquals(main, host.front());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.strTpUnlock)));
    }

    @Test
    public void theConnectItemDisconnects() {
        host.click("action_connect");
        assertFalse(app.btConnected);
        assertFalse(app.clientHandshaked);
        // After a disconnect the strength field shows -% instead of a number.
        assertEquals("-%", text(main, R.id.idTxtStrength));
        host.click("action_connect");   // and connects again
        assertTrue(host.runUntil(8000, () -> app.clientHandshaked));
    }

    @Test
    public void aMeterThatLostItsSessionIsResetAndHandshakedAgain() throws Exception {
        // A Meter freshly loaded from meter.properties has state 0, the default secret and salt,
        // and a new DH key pair.
        Meter restarted = Meter.load(new File("stubs"));
        host.peer.meter = restarted;
        // The fresh meter's salt is the first 16 bytes of the default secret, so the app's frames,
        // signed under the old session, pass neither MAC check. At state 0, handle therefore
        // answers 0x6100. The app is expected to reset, agree a new key and tune again, which sets
        // tuned.
        assertTrue("answered 0x6100, reset", host.runUntil(8000, () -> restarted.tuned != null));
        assertTrue(app.clientHandshaked);
    }

    /** native_dl_send over a link that hands the requests to meter and may spoil its replies. */
    int send(Meter meter, int cmd, boolean spoilMac) throws Exception {
        // A link that answers synchronously: send hands the frame to meter.handle and keeps the
        // reply, and recv gives that reply once and then null.
        SatMsgManager.ConnInterface link = new SatMsgManager.ConnInterface() {
            byte[] reply;

            public boolean onReceive(android.content.Context c, android.content.Intent i) {
                return false;
            }

            public void send(byte[] buf) {
                reply = meter.handle(buf);
                // Flips the lowest bit of the last byte, which lies in the 8-byte MAC that reply()
                // appends.
                if (spoilMac)
                    reply[reply.length - 1] ^= 1;
            }

            public byte[] recv() {
                byte[] r = reply;
                reply = null;
                return r;
            }

            public int open(android.os.Handler h) {
                return 0;
            }

            public void close() {
            }

            public boolean getConnStatus() {
                return true;
            }
        };
        // native_dl_send is private, so it is looked up by its parameter types and made
        // accessible. It is called with 0 as the second int and null as data.
        Method m = SatMsgManager.class.getDeclaredMethod("native_dl_send", SatMsgManager.ConnInterface.class, CryptoUtils.class,
                int.class, int.class, byte[].class);
        m.setAccessible(true);
        return (Integer) m.invoke(app.satMsgManager, link, new CryptoUtils(), cmd, 0, null);
    }

    @Test
    public void framesWithABadMacAreErrorsAndAMeterWithoutSessionWantsAReset() throws Exception {
        host.close();
        Meter fresh = Meter.load(new File("stubs"));
        // At state 0, any command other than a reset gets 0x6100, whichever of the meter's MAC
        // checks the frame passes.
        assertEquals(0x6100, send(fresh, 1, false));   // no session yet
        // reset replies OK with 136 data bytes: the 8-byte serial and the 128-byte DH public
        // value. The test expects status and length combined, 0x9000 | 136 = 0x9088.
        assertEquals(0x9000 | 136, send(fresh, 0, false));   // reset: serial and public key
        int spoiled = send(fresh, 0, true);
        // With the reply's MAC spoiled, the result must be neither an OK nor a no-session status.
        assertTrue(Integer.toHexString(spoiled), (spoiled & 0xff00) != 0x9000 && (spoiled & 0xff00) != 0x6100);
    }
}
