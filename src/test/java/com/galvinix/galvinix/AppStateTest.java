/*
 * Drives SatFinderApp through the app's screens and checks that the selection, the user's entries,
 * the beep setting and the language persist. A restart re-runs Application.onCreate, so state is
 * reloaded from preferences and the list file.
 */
package com.galvinix.galvinix;

import static com.galvinix.galvinix.SatFinderApp.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvinix.galvinix.SatFinderApp.SatInfo;
import com.galvinix.galvinix.SatFinderApp.TpInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** SatFinderApp: the shipped database, the chosen satellite, merging, settings and language. */
public class AppStateTest extends OnHost {

    /**
     * close finishes every screen and lets pending work end; onCreate then reloads settings and
     * the list as a fresh start would, before MainActivity is shown again.
     */
    void restart() {
        host.close();
        RuntimeEnvironment.getApplication().onCreate();
        host.main();
    }

    @Test
    public void theChosenSatelliteAndTpSurviveARestart() {
        MainActivity main = host.main();
        assertEquals("ChinaSat 6B", app.satListData.get(0).name);
        assertEquals("3840/H/27500", app.satListData.get(0).tpListData.get(0).toString());
        // Picks satellite 7 and its TP 1 through the spinners, as a user would, so whatever the
        // spinners' listeners save is what the restart reads.
        host.pick(R.id.idSpMainSatList, 7);
        host.pick(R.id.idSpMainTpList, 1);
        restart();
        assertEquals(7, app.satIdx);
        assertEquals(1, app.tpIdx);
        Spinner tps = host.front().findViewById(R.id.idSpMainTpList);
        assertEquals(1, tps.getSelectedItemPosition());
        assertEquals("12177/V/23000", ((TextView) tps.getSelectedView()).getText().toString());
        TextView satRow = host.front().findViewById(R.id.idSpMainSatList).findViewById(R.id.text3);
        // The restored satellite row shows satellite 7 as 97 west, "97W".
        assertEquals("97W", satRow.getText().toString());
    }

    @Test
    public void aMergeKeepsTheUsersEntries() {
        List<SatInfo> old = new ArrayList<>();
        // Two loads of the same file give two lists of separate objects, one as the old database
        // and one as the new.
        app.SatListLoad(old);
        SatInfo mine = new SatInfo("Mine", 1.5, 0);
        mine.user = 1;
        // mine sits at index 3 among the built-ins, and myTp joins the built-in satellite at index
        // 1.
        old.add(3, mine);
        TpInfo myTp = new TpInfo(4100, 30000, 3);
        myTp.user = 1;
        old.get(1).tpListData.add(myTp);
        List<SatInfo> fresh = new ArrayList<>();
        app.SatListLoad(fresh);
        app.SatListMerge(fresh, old);
        // After the merge mine heads the list, so old index 1 becomes index 2. contains relies on
        // TpInfo's inherited equals, so the very same object must have moved.
        assertEquals(old.size(), app.satListData.size());
        assertEquals(mine, app.satListData.get(0));
        assertTrue(app.satListData.get(2).tpListData.contains(myTp));
        // pol 3 shows as R.
        assertEquals("4100/R/30000", myTp.toString());
    }

    @Test
    public void beepAndLanguageAreSavedAndTheNextScreenShowsTheLanguage() {
        host.main();
        host.click("asItemSetting");
        host.pick(R.id.idSpBeepSwitchVal, 0);
        host.pick(R.id.idSpLanVal, 1);
        assertEquals(0, app.beepEnable);
        host.front().finish();
        host.run(50);
        // The main screen already shows the Chinese label once the settings screen finishes.
        assertEquals("天线", ((Button) host.front().findViewById(R.id.idBtnMainAntenna)).getText().toString());
        restart();
        assertEquals(0, app.beepEnable);
        assertEquals(1, app.languageIdx);
        assertEquals("天线", ((Button) host.front().findViewById(R.id.idBtnMainAntenna)).getText().toString());
    }
}
