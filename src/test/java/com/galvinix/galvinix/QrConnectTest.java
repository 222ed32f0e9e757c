/*
 * Checks the QR menu item. CaptureActivity decodes qr.png from external storage and returns its
 * text or a cancel, and AppRunner.qrPicture supplies that picture. start runs a MeterUdpServer for
 * host.meter with a token before connecting over Bluetooth, so each test begins on the BLE link
 * and can see whether a code moved it to UDP. The server chosen is kept in app.lastServer and in
 * the settingConfig preferences under lastServer.
 */
package com.galvinix.galvinix;

import static com.galvinix.galvinix.SatFinderApp.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.galvinix.stubs.MeterUdpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The QR menu item: a udp:// code connects over UDP; another text or no picture changes nothing. */
public class QrConnectTest extends OnHost {
    MainActivity main;
    MeterUdpServer udp;

    @Before
    public void start() throws Exception {
        udp = new MeterUdpServer(host.meter, 0, "c0ffee");
        udp.start();
        main = connected();
    }

    @After
    public void stop() {
        // JUnit runs this before OnHost's closeHost, so the UDP server is closed before the app's
        // screens.
        udp.close();
    }

    String savedServer() {
        return main.getSharedPreferences("settingConfig", Context.MODE_PRIVATE).getString("lastServer", "");
    }

    @Test
    public void aUdpCodeConnectsOverUdp() throws Exception {
        AppRunner.qrPicture(udp.address());
        host.click("action_qr");
        assertSame(main, host.front());
        assertTrue(host.runUntil(8000, () -> app.netConnected && app.clientHandshaked));
        // An identity check: satMsgManager must now send through the app's UDP connection object,
        // not through bleConn.
        assertSame(app.udpConn, app.satMsgManager.getConnInterface());
        assertEquals(udp.address(), app.lastServer);
        assertEquals(udp.address(), savedServer());
        TextView strength = main.findViewById(R.id.idTxtStrength);
        assertTrue(host.runUntil(4000, () -> strength.getText().toString().equals("82%")));
        host.click("action_connect");   // the connect item now disconnects UDP
        assertEquals(false, app.netConnected);
    }

    @Test
    public void aCodeThatIsNotUdpChangesNothing() throws Exception {
        AppRunner.qrPicture("http://example.org/");
        host.click("action_qr");
        host.run(500);
        assertSame(app.bleConn, app.satMsgManager.getConnInterface());
        // The empty default means nothing was ever saved.
        assertEquals("", savedServer());
        assertTrue(app.btConnected);
    }

    @Test
    public void aUdpCodeWithoutTokenOrServerDoesNotCrash() throws Exception {
        // A text with no usable server. The app is expected neither to connect nor to throw.
        AppRunner.qrPicture("udp://no server/c0ffee");
        host.click("action_qr");
        host.run(500);
        assertFalse(app.netConnected);
        // The address with its token path removed. The app still records it as lastServer.
        String noToken = udp.address().replace("/c0ffee", "");
        AppRunner.qrPicture(noToken);
        host.click("action_qr");
        host.run(500);
        assertEquals(noToken, app.lastServer);
    }

    @Test
    public void noPictureCancels() {
        // No picture is written, so CaptureActivity sets RESULT_CANCELED, and the app keeps BLE
        // and an empty lastServer.
        host.click("action_qr");
        host.run(500);
        assertSame(main, host.front());
        assertSame(app.bleConn, app.satMsgManager.getConnInterface());
        assertEquals("", app.lastServer);
    }
}
