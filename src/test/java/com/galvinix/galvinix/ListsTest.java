/*
 * Exercises the satellite and TP list screens through their menus, long-press dialogs and edit
 * forms. A long press on a user entry opens a dialog whose positive button edits and whose
 * negative button deletes; built-in entries only raise a toast. New entries go to the head of
 * their list. Bad numbers keep the form open with a toast. A user satellite survives a close and a
 * fresh onCreate.
 */
package com.galvinix.galvinix;

import static com.galvinix.galvinix.SatFinderApp.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.galvinix.galvinix.SatFinderApp.SatInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The satellite and TP lists: add, edit, delete the user's entries, refuse the built-in ones. */
public class ListsTest extends OnHost {

    @Before
    public void start() {
        // Each test starts on the satellite list screen, opened from the main screen's menu.
        host.main();
        host.click("action_sat_edit");
    }

    void type(int id, String text) {
        ((EditText) host.front().findViewById(id)).setText(text);
    }

    String typed(int id) {
        return ((EditText) host.front().findViewById(id)).getText().toString();
    }

    void longPress(int listId, int position) {
        ListView list = host.front().findViewById(listId);
        // Calls the listener directly, with a null view and the position as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    void choose(int button) {
        // Acts on the dialog the long press just opened; run(50) lets the button's work and any
        // screen it starts settle.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(button).performClick();
        host.run(50);
    }

    @Test
    public void aSatelliteIsAddedEditedDeletedAndKeptAfterARestart() {
        int count = app.satListData.size();
        host.click("action_sat_tp_add");
        // The add form opens with 115.5 filled in.
        assertEquals("115.5", typed(R.id.longitudeValue));
        type(R.id.satNameValue, "My Sat");
        type(R.id.longitudeValue, "10.5");
        host.pick(R.id.longitudeDir, 1);
        host.click("idImgBtnSatOk");
        // OK returns to the list, which has one more row; the new satellite is at index 0, with
        // direction 1 for west.
        assertTrue(host.front() instanceof SatListActivity);
        assertEquals(count + 1, ((ListView) host.front().findViewById(R.id.sateliteList)).getAdapter().getCount());
        SatInfo mine = app.satListData.get(0);
        assertEquals("My Sat", mine.name);
        assertEquals(10.5, mine.longitude, 0);
        assertEquals(1, mine.direction);

        longPress(R.id.sateliteList, 0);
        choose(DialogInterface.BUTTON_POSITIVE);   // edit: the chosen satellite, not a new one
        // The edit form carries the chosen satellite's values.
        assertEquals("My Sat", typed(R.id.satNameValue));
        assertEquals("10.5", typed(R.id.longitudeValue));
        type(R.id.satNameValue, "My Sat 2");
        host.click("idImgBtnSatOk");
        // Editing replaces the entry in place, so the count stays at count + 1.
        assertEquals(count + 1, app.satListData.size());
        assertEquals("My Sat 2", app.satListData.get(0).name);

        host.close();   // saved as the list closes; the next start reads it back
        RuntimeEnvironment.getApplication().onCreate();
        host.main();
        // After onCreate reloads, the entry is still first and still marked user 1, so it came
        // back from the saved file.
        assertEquals("My Sat 2", app.satListData.get(0).name);
        assertEquals(1, app.satListData.get(0).user);
        host.click("action_sat_edit");
        longPress(R.id.sateliteList, 0);
        // The negative button deletes it, and the count returns to its start.
        choose(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(count, app.satListData.size());
        assertFalse("My Sat 2".equals(app.satListData.get(0).name));
    }

    @Test
    public void builtInSatellitesAndABadLongitudeAreRefused() {
        // Index 0 is built-in here, since no user satellite exists yet.
        longPress(R.id.sateliteList, 0);
        assertTrue(ShadowToast.showedToast(host.front().getString(R.string.strTipsCannotEditDdb)));
        host.click("action_sat_tp_add");
        Activity edit = host.front();
        type(R.id.satNameValue, "Bad");
        // A non-numeric longitude is refused with a toast and the form stays in front, so nothing
        // reaches the list.
        type(R.id.longitudeValue, "east");
        host.click("idImgBtnSatOk");
        assertTrue(ShadowToast.showedToast("Number Format Error"));
        assertSame(edit, host.front());
        assertFalse("Bad".equals(app.satListData.get(0).name));
    }

    @Test
    public void tpsAreAddedEditedDeletedAndBuiltInOnesRefused() {
        ListView sats = host.front().findViewById(R.id.sateliteList);
        // A click on position 1 opens the TP list of satellite 1.
        sats.performItemClick(null, 1, 1);
        host.run(50);
        assertTrue(host.front() instanceof TpListActivity);
        SatInfo sat = app.satListData.get(1);
        int count = sat.tpListData.size();
        longPress(R.id.tpEditList, 0);
        assertTrue(ShadowToast.showedToast(host.front().getString(R.string.strTipsCannotEditDdb)));

        host.click("action_sat_tp_add");
        // The TP form opens with 3880 filled in.
        assertEquals("3880", typed(R.id.edTpFreq));
        type(R.id.edTpFreq, "3999");
        type(R.id.edTpSym, "30000");
        host.pick(R.id.spTpPol, 1);
        host.click("btnTpOk");
        assertEquals(count + 1, ((ListView) host.front().findViewById(R.id.tpEditList)).getAdapter().getCount());
        // pol 1 shows as V, and the new TP goes to the head.
        assertEquals("3999/V/30000", sat.tpListData.get(0).toString());

        longPress(R.id.tpEditList, 0);
        choose(DialogInterface.BUTTON_POSITIVE);
        assertEquals("3999", typed(R.id.edTpFreq));
        type(R.id.edTpFreq, "4001");
        host.click("btnTpOk");
        // Only the frequency changed, and the count stays the same.
        assertEquals("4001/V/30000", sat.tpListData.get(0).toString());
        assertEquals(count + 1, sat.tpListData.size());

        longPress(R.id.tpEditList, 0);
        choose(DialogInterface.BUTTON_POSITIVE);
        // 99999999999 is above Integer.MAX_VALUE, 2147483647, so parsing fails as it would for
        // non-digits.
        type(R.id.edTpSym, "99999999999");   // no int
        host.click("btnTpOk");
        assertTrue(ShadowToast.showedToast("Number Format Error"));
        assertTrue(host.front() instanceof PopTpEditActivity);
        // Cancel leaves the TP as it was for the delete that follows.
        host.click("btnTpCancel");

        longPress(R.id.tpEditList, 0);
        choose(DialogInterface.BUTTON_NEGATIVE);
        // Deleting the user TP brings the count back to its start.
        assertEquals(count, sat.tpListData.size());
    }
}
