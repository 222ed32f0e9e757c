/*
 * Checks the four-slot TP signal screen. It covers the slots' TPs, the order in which the meter is
 * tuned and each slot's own signal. It also covers re-pointing a slot by touch, keeping the slots
 * across a fling right and back, and a satellite added from this screen. Slot names and signals
 * are read from private fields of the idTp4Signal view by reflection.
 */
package com.galvinix.galvinix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

/** The four-TP screen, opened by a fling left on the main screen. */
public class FourTpTest extends OnHost {
    TpSignalActivity four;

    @Before
    public void start() {
        // The swipe from x 1000 to 200 runs leftward and fast enough to count as a fling.
        connected();
        host.swipe(1000, 200, 1000);
        four = (TpSignalActivity) host.front();
    }

    float[] signals() {
        return (float[]) AppRunner.field(four.findViewById(R.id.idTp4Signal), "signal");
    }

    String[] names() {
        return (String[]) AppRunner.field(four.findViewById(R.id.idTp4Signal), "tpName");
    }

    @Test
    public void theSlotsAreTunedInTurnAndEachShowsItsOwnSignal() {
        // The first four TPs of the first satellite fill the slots.
        assertArrayEquals(new String[]{"3840/H/27500", "3880/V/27500", "4000/H/27500", "4140/V/27500"}, names());
        assertTrue(host.runUntil(8000, () -> host.meter.tuned != null && host.meter.tuned[0] == 3840));
        // Slot 0 must show its reading before the tuner moves on to the second slot's 3880.
        assertTrue(host.runUntil(8000, () -> signals()[0] == 71));   // its quality
        assertTrue(host.runUntil(8000, () -> host.meter.tuned[0] == 3880));
        // After 4.5 s, slot 1 still reads 0 and slot 0 still reads 71, so slot 0's reading did not
        // spill into slot 1.
        host.run(4500);
        assertEquals(0, signals()[1], 0);
        assertEquals(71, signals()[0], 0);
    }

    @Test
    public void aTouchedSlotTakesTheTpPickedAndAFlingRightKeepsTheSlots() throws Exception {
        View view = four.findViewById(R.id.idTp4Signal);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * 0.75f, y = at[1] + view.getHeight() * 0.75f;   // slot 2, bottom right
        long t = SystemClock.uptimeMillis();
        // A down and an up at one point, 50 ms apart, make a tap, not a swipe.
        four.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        four.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The TP spinner's pick goes to the touched slot only; slot 1 keeps 3880.
        host.pick(R.id.idSpTpSignalTpList, 0);
        assertEquals("3840/H/27500", names()[2]);
        // A rightward fling returns to MainActivity; the next leftward fling builds a new
        // TpSignalActivity, which must read the slots back.
        host.swipe(200, 1000, 1000);
        assertTrue(host.front() instanceof MainActivity);
        host.swipe(1000, 200, 1000);
        four = (TpSignalActivity) host.front();
        assertEquals("3840/H/27500", names()[2]);
        assertEquals("3880/V/27500", names()[1]);
    }

    @Test
    public void aSatelliteAddedHereShowsInTheSatelliteList() {
        host.click("action_sat_edit");
        host.click("action_sat_tp_add");
        ((EditText) host.front().findViewById(R.id.satNameValue)).setText("Mine");
        ((EditText) host.front().findViewById(R.id.longitudeValue)).setText("10.5");
        // Direction 1 is west, so the row must read 10.5W.
        host.pick(R.id.longitudeDir, 1);
        host.click("idImgBtnSatOk");
        // Finishing the list screen brings the four-TP screen back, and its satellite spinner must
        // already have the new entry selected.
        host.front().finish();
        host.run(100);
        Spinner sats = four.findViewById(R.id.idSpTpSatList);
        assertEquals("10.5W", ((TextView) sats.getSelectedView().findViewById(R.id.text3)).getText().toString());
        assertEquals("Mine", ((TextView) sats.getSelectedView().findViewById(android.R.id.text1)).getText().toString());
    }
}
