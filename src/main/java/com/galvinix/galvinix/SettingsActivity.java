/*
 * Lets the user switch the beep on or off and pick the UI language with two spinners. Each choice
 * is kept both in the shared SatFinderApp.app object and in the "settingConfig" preferences.
 * onCreate copies the app's current values into fields before building the views. A beep change
 * also notifies the main handler, while a language change calls languageConfig and rebuilds the
 * whole layout. onDestroy writes the beep value back and sets uiRedraw when the language differs
 * from the one seen at creation.
 */
package com.galvinix.galvinix;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class SettingsActivity extends Activity {
    private static final String TAG = "SettingsActivity"; //log tag

    private Spinner spLan = null;
    private Spinner spBeep = null;
    /**
     * Language index at creation. It is never updated afterwards, so onDestroy can tell whether
     * the language changed.
     */
    private int lanIdx = 0;
    /**
     * The spinner position doubles as the stored value, 0 or 1.
     */
    private int beepEnable = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        beepEnable = SatFinderApp.app.beepEnable;
        lanIdx = SatFinderApp.app.languageIdx;
        reCreateUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SatFinderApp.app.beepEnable = beepEnable;
        if (lanIdx != SatFinderApp.app.languageIdx) {
            SatFinderApp.app.uiRedraw = true;
        }
    }

    private void reCreateUI() {
        setContentView(R.layout.act_settings);

        spLan = (Spinner) findViewById(R.id.idSpLanVal);
        spBeep = (Spinner) findViewById(R.id.idSpBeepSwitchVal);

        ArrayAdapter<String> switch_adapter = new ArrayAdapter<String>(this, R.layout.item_normal);
        String[] switch_list = getResources().getStringArray(R.array.sa_switch);
        // Only the first two entries of sa_switch are used, matching beepEnable values 0 and 1.
        for (int i = 0; i < 2; i++){
            switch_adapter.add(switch_list[i]);
        }

        spBeep.setAdapter(switch_adapter);
        spBeep.setSelection(beepEnable);
        spBeep.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The guard skips the callback Android fires for the initial setSelection, so
                // nothing is sent or saved while the value is unchanged.
                if (position != beepEnable) {
                    beepEnable = position;
                    SatFinderApp.app.beepEnable = beepEnable;
                    Log.e(TAG, "beep sel " + beepEnable);

                    //notify main handler
                    Message handlerMsg = new Message();
                    // Message code 5, with arg1 carrying the new beep state (0 or 1).
                    handlerMsg.what = 5;
                    handlerMsg.arg1 = position;
                    SatFinderApp.app.mainHandler.sendMessage(handlerMsg);

                    SharedPreferences.Editor sp = getSharedPreferences("settingConfig", MODE_PRIVATE).edit();
                    sp.putInt("beep", beepEnable);
                    // commit writes the preference synchronously before returning.
                    sp.commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        ArrayAdapter<String> lan_adapter = new ArrayAdapter<String>(this, R.layout.item_normal);
        String[] lan_list = getResources().getStringArray(R.array.sa_language);
        for (int i = 0; i < lan_list.length; i++){
            lan_adapter.add(lan_list[i]);
        }

        spLan.setAdapter(lan_adapter);
        spLan.setSelection(SatFinderApp.app.languageIdx);

        spLan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // language changed?
                if (position != SatFinderApp.app.languageIdx) {
                    SatFinderApp.app.languageIdx = position;
                    Log.w(TAG, "sel " + position);

                    SatFinderApp.app.languageConfig();
                    // Rebuilds the views and string lists from resources after languageConfig. The
                    // new setSelection equals the stored index, so the guard above stops a second
                    // rebuild.
                    reCreateUI();

                    SharedPreferences.Editor sp = getSharedPreferences("settingConfig", MODE_PRIVATE).edit();
                    sp.putInt("language",SatFinderApp.app.languageIdx);
                    sp.commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

    }
}
