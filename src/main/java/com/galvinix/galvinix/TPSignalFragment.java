/*
 * Watches the signal of four transponders of the selected satellite by tuning them one after
 * another and drawing each reading in a corner of TpSignalView. Four slots, matching the view's
 * corners 0 to 3, start from the "tp0" to "tp3" indexes in the "settingConfig" preferences and can
 * be reassigned by tapping a corner and picking from the transponder spinner. mainListener is
 * added to MainActivity's listeners in onViewCreated and removed in onDestroyView. updateTpSignal
 * shows later readings only, then rotates the tuner to the next slot, so each call advances the
 * cycle.
 */
package com.galvinix.galvinix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import ui.AntennaPickerDialog;
import ui.SignalListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TPSignalFragment extends Fragment {

    public TpSignalView tpSignalView = null;
    public Spinner tpListSpinner = null;
    public Spinner satSpinner = null;
    public Spinner antennaSpinner = null;
    public Button antennaButton = null;

    public List<Map<String, String>> satMaps = new ArrayList<>();
    public List<Map<String, String>> tpMaps = new ArrayList<>();
    public SimpleAdapter satAdapter = null;
    public SimpleAdapter tpAdapter = null;


    /**
     * Indexed by corner: 0 upper left, 1 upper right, 2 lower right, 3 lower left.
     */
    public DVBApp.Transponder[] selectedTps = new DVBApp.Transponder[4];

    /**
     * Slot that is tuned now and whose readings updateTpSignal records.
     */
    public int antennaIndex = 0;
    /**
     * Readings received since the last switch of slot.
     */
    public int updateCount = 0;
    /**
     * The same list object as the selected satellite's transponders, not a copy.
     */
    public List<DVBApp.Transponder> currentTps = null;
    /**
     * Per-slot positions inside currentTps; the transponder spinner updates the entry of the
     * tapped slot.
     */
    public int[] savedTpIndexes = new int[4];

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view= inflater.inflate(R.layout.fragment_tpsignal, container, false);
        setHasOptionsMenu(true);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Hides the up arrow while this screen is shown.
        actionBar.setDisplayHomeAsUpEnabled(false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        tpSignalView = view.findViewById(R.id.idTpSignal);
        tpListSpinner = view.findViewById(R.id.idSpTpSignalTpList);
        satSpinner = view.findViewById(R.id.idSpTpSatList);
        antennaButton = view.findViewById(R.id.idBtnTpAntenna);
        antennaSpinner = view.findViewById(R.id.idSpTpAntenna);

        ArrayAdapter lnbAdapter = new ArrayAdapter(getContext(), R.layout.item_tp_line);
        String[] lnbfrqs = getResources().getStringArray(R.array.sa_lnb_frq);
        for (String lnbFrq : lnbfrqs) {
            lnbAdapter.add(lnbFrq);
        }
        antennaSpinner.setAdapter(lnbAdapter);
        // Starts the LNB spinner at the globally stored frequency index.
        antennaSpinner.setSelection(DVBApp.instance.lnb.frequencyIndex);

        MainActivity mainActivity = (MainActivity) getActivity();
        // Registration here must be paired with the removal in onDestroyView.
        mainActivity.listeners.add(mainListener);

        antennaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AntennaPickerDialog dialog;
                dialog = new AntennaPickerDialog();
                dialog.show(getChildFragmentManager(), AntennaPickerDialog.class.getSimpleName());
            }
        });

        utils.fillSatList(satMaps);

        satAdapter = new SimpleAdapter(getContext(), satMaps, R.layout.item_sat_line2,
                new String[]{"name", "sat"}, new int[]{android.R.id.text1, R.id.text3});
        satAdapter.setDropDownViewResource(R.layout.item_sat_pop);
        satSpinner.setAdapter(satAdapter);

        satSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                DVBApp.Satellite sat = DVBApp.instance.satellites.get(i);

                tpMaps.clear();
                for( DVBApp.Transponder tp : sat.transponders) {
                    Map<String,String> map = new HashMap<>();
                    // Rebuilt rows join frequency, polarization and symbol rate with "/", while
                    // the first fill uses toString; selectedTps keeps its slots until the
                    // transponder spinner reassigns them.
                    map.put("tp", tp.getFrequency()+"/"+tp.getPolarization()+"/"+tp.getSymbolRate());
                    tpMaps.add(map);
                }
                tpAdapter.notifyDataSetChanged();
                // Records the choice globally and points currentTps at the new satellite's list.
                DVBApp.instance.selectedSat = i;
                currentTps = DVBApp.instance.satellites.get(i).transponders;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // With no satellites the method stops here, so the transponder spinner never gets an
        // adapter.
        if (DVBApp.instance.satellites.size() <= 0) {
            Toast.makeText(DVBApp.instance.getApplicationContext(), "lost satellite list,please reinstall the app",Toast.LENGTH_SHORT).show();
            return;
        }

        // An out-of-range stored index falls back to the first satellite.
        if( DVBApp.instance.selectedSat >= DVBApp.instance.satellites.size() ) {
            Log.e("TPSignalFragment","something wrong "+DVBApp.instance.selectedSat+" "+DVBApp.instance.satellites.size());
            DVBApp.instance.selectedSat = 0;
        }

        satSpinner.setSelection(DVBApp.instance.selectedSat);

        DVBApp.Satellite currentSat = DVBApp.instance.satellites.get(DVBApp.instance.selectedSat);
        currentTps = currentSat.transponders;

        SharedPreferences config = DVBApp.instance.getSharedPreferences("settingConfig", Context.MODE_PRIVATE);
        savedTpIndexes[0] = config.getInt("tp0", 0);
        savedTpIndexes[1] = config.getInt("tp1", 0);
        savedTpIndexes[2] = config.getInt("tp2", 0);
        savedTpIndexes[3] = config.getInt("tp3", 0);

        // With no transponders the slots stay null and nothing is tuned.
        if( currentTps.size() > 0 ) {
            for (int i = 0; i < 4; i++) {
                int tpIndex = savedTpIndexes[i];
                Log.w("TPSignalFragment",i+" "+savedTpIndexes[i]+" "+currentTps.size());
                // Out-of-range saved indexes wrap by slot number; with 3 transponders and a saved
                // 7, slot 2 gets 2 % 3 = 2 and slot 3 gets 3 % 3 = 0.
                if( tpIndex >= currentTps.size()) tpIndex = i % currentTps.size();
                Log.w("TPSignalFragment",tpIndex+" ");
                selectedTps[i] = currentTps.get(tpIndex);
                Log.w("TPSignalFragment",i+" "+selectedTps[i].toString());
                tpSignalView.labels[i] = selectedTps[i].toString();
                tpSignalView.invalidate();
            }
            // Tunes the starting slot, 0 unless antennaIndex was already advanced.
            DVBApp.instance.selectTransponder(selectedTps[antennaIndex]);
        }

        tpMaps.clear();
        for (DVBApp.Transponder transponder : currentSat.transponders) {

            Map<String, String> map = new HashMap<>();
            map.put("tp", transponder.toString());

            tpMaps.add(map);
        }
        tpAdapter = new SimpleAdapter(getContext(), tpMaps, R.layout.item_normal,
                new String[]{"tp"}, new int[]{android.R.id.text1});
        tpListSpinner.setAdapter(tpAdapter);
        tpListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The slot is whichever corner was last tapped in the view, 0 by default.
                int n=tpSignalView.getPosition();
                if( currentTps.size() <= 0 ) return;
                selectedTps[n] = currentTps.get(i);
                savedTpIndexes[n]=i;
                tpSignalView.labels[n] = selectedTps[n].toString();
                tpSignalView.invalidate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The spinner starts at slot 0's saved index; its selection callback then writes into the
        // tapped slot, which is 0 before any tap.
        int tpListPos = savedTpIndexes[0] < currentTps.size() ? savedTpIndexes[0] : 0;
        tpListSpinner.setSelection(tpListPos);

        // Posting defers the refresh until after this method returns; any exception from it is
        // ignored.
        mainActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ((MainActivity)getActivity()).refreshTpList();
                } catch (Exception e) {}
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // menu_main is shared, so this screen hides the search and record items.
        menu.findItem(R.id.action_tp_search).setVisible(false);
        menu.findItem(R.id.action_tp_record).setVisible(false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if( item.getItemId() == R.id.action_sat_edit) {
            NavController controller = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
            // Returns false for every item, including this one.
            controller.navigate(R.id.action_tpsignal_to_satlist, null);
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When MainActivity's satCount no longer equals the satellite count, both selections reset
        // to 0 so the setSelection below stays in range.
        if( ((MainActivity)getActivity()).satCount != DVBApp.instance.satellites.size()) {
            DVBApp.instance.selectedSat = 0;
            DVBApp.instance.selectedTp = 0;
        }
        utils.dropDownListFixAndroid8 (satSpinner);
        utils.dropDownListFixAndroid8 (tpListSpinner);
        satSpinner.setSelection(DVBApp.instance.selectedSat);
    }

    @Override
    public void onDestroyView() {
        ((MainActivity) getActivity()).listeners.remove(mainListener);
        super.onDestroyView();
    }

    /**
     * Each slot gets six calls: calls 1 to 3 after a switch are ignored, calls 4 to 6 are drawn,
     * and the sixth also switches. An sn of 0 or -1 draws level 0; any other sn draws ss.
     */
    public void updateTpSignal(int sn,int ss) {
        int i;
        if( updateCount > 2 ) {
            i = sn;
            if( i == -1 ) i = 0;
            // Moves the highlight only once a reading is drawn, not at the moment of switching.
            tpSignalView.highlightIndex = antennaIndex;
            tpSignalView.signalLevels[antennaIndex] = i == 0 ? 0 : ss;
            tpSignalView.invalidate();
        }
        updateCount++;
        // move on to the next transponder every few updates
        if( updateCount > 5 ) {
            updateCount = 0;
            // Example: antennaIndex 3 becomes (3 + 1) % 4 = 0, wrapping back to the upper left
            // slot.
            antennaIndex = (antennaIndex + 1) % 4;
            DVBApp.instance.selectTransponder(selectedTps[antennaIndex]);
        }
    }

    /**
     * Built together with the fragment, so it exists before onViewCreated registers it.
     */
    public MainActivity.Listener mainListener = new SignalListener(this);
}
