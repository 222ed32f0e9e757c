package com.galvinix.galvinix;

import static com.galvinix.galvinix.SatFinderApp.app;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the app as its host runs it: a fresh host before each test, every screen closed after. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnHost {
    AppRunner host;

    @Before
    public void newHost() throws Exception {
        host = new AppRunner();
    }

    @After
    public void closeHost() {
        host.close();
    }

    /** Starts the app and waits for the handshake with the meter. */
    MainActivity connected() {
        MainActivity main = host.main();
        assertTrue("handshake", host.runUntil(8000, () -> app.clientHandshaked));
        return main;
    }
}
