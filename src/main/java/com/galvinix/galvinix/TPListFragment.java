/*
 * Lists the transponders of one satellite, picked by the "satIdx" argument from
 * DVBApp.instance.satellites, and lets the user edit or delete them. TpAdapter reads the
 * satellite's own transponders list, so a delete through TpActionListener changes the shared data
 * and notifyDataSetChanged redraws it. A long press records selectedTpIndex before showing the
 * confirm dialog, and the listener reads that index later. Any options item other than home opens
 * TpEditDialog with "tpIdx" -1, and onDestroyView resets the global selected transponder when the
 * count changed for the selected satellite.
 */
package com.galvinix.galvinix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import ui.ConfirmDialog;
import ui.TpEditDialog;

public class TPListFragment extends Fragment {

    /**
     * tpCount holds the transponder count when the screen opened; onDestroyView compares it to the
     * current size to tell whether the list changed.
     */
    public int satIndex, tpCount;
    public DVBApp.Satellite satellite = null;
    /**
     * Set by a long press and read by TpActionListener; stays -1 until the first long press.
     */
    public int selectedTpIndex = -1;

    public TpAdapter tpAdapter;

    public class TpAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null satellite, left when the index was out of range in onViewCreated, gives an
            // empty list instead of touching transponders.
            return (satellite != null) ? satellite.transponders.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return satellite.transponders.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Positions double as ids.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Only freshly inflated rows get a ViewHolder; recycled rows already carry one in
            // their tag.
            if (view == null) {
                view = View.inflate(DVBApp.instance.getApplicationContext(), R.layout.item_tp_info, null);
                new ViewHolder(view);
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            DVBApp.Transponder tp = satellite.transponders.get(i);
            holder.titleView.setText(tp.getFrequency());
            holder.secondaryView.setText(tp.getSymbolRate());
            holder.tertiaryView.setText(tp.getPolarization());
            return view;
        }

        public class ViewHolder {
            public TextView titleView;
            public TextView secondaryView;
            public TextView tertiaryView;


            public ViewHolder(View root) {
                titleView = root.findViewById(R.id.text1);
                secondaryView = root.findViewById(R.id.text2);
                tertiaryView = root.findViewById(R.id.text3);
                // Storing the holder as the tag is what lets getView find the three text views on
                // reuse without another findViewById.
                root.setTag(this);

            }
        }

    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view= inflater.inflate(R.layout.fragment_sat_tp, container, false);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        satIndex = bundle.getInt("satIdx");
        // An index outside the list leaves satellite null and tpCount 0, so the adapter shows
        // nothing.
        if ( satIndex >= 0 && satIndex < DVBApp.instance.satellites.size()) {
            satellite = DVBApp.instance.satellites.get(satIndex);
            tpCount = satellite.transponders.size();
        }

        tpAdapter = new TpAdapter();
        ListView tpListView = view.findViewById(R.id.sat_tp_list);
        tpListView.setAdapter(tpAdapter);

        tpListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Transponders of type 0 can't be edited or deleted here; only a toast appears.
                if( satellite.transponders.get(i).type == 0) {
                    Toast.makeText(getContext(), R.string.strTipsCannotEditDdb, Toast.LENGTH_SHORT).show();
                } else {
                    selectedTpIndex = i;
                    ConfirmDialog dialog = new ConfirmDialog();
                    dialog.setup(null, null,
                            getString(R.string.strEdit),
                            getString(R.string.strDel),
                            new TpActionListener());

                    dialog.show(getParentFragmentManager(), ConfirmDialog.class.getSimpleName());
                }
                // Returning true consumes the long press in both branches.
                return true;
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_sat_tp, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        if( item.getItemId() == android.R.id.home ) {
            NavController controller = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
            controller.navigateUp();
            return true;
        }
        // Every item other than home reaches here; tpIdx -1 is passed instead of an existing
        // position.
        TpEditDialog dialog = new TpEditDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("satIdx", satIndex);
        bundle.putInt("tpIdx", -1);
        dialog.setArguments(bundle);
        dialog.show(getParentFragmentManager(), TpEditDialog.class.getSimpleName());
        // Returns false even after showing the dialog.
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Example: if the selected satellite had 10 transponders at open and 9 now, selectedTp
        // goes back to 0 so it no longer refers to a position that may have shifted.
        if( DVBApp.instance.selectedSat == satIndex && tpCount != satellite.transponders.size()) {
            DVBApp.instance.selectedTp = 0;
        }
    }


    public class TpActionListener implements ConfirmDialog.ConfirmListener {

        @Override
        public void onEdit() {
            TpEditDialog dialog = new TpEditDialog();
            Bundle bundle = new Bundle();
            bundle.putInt("satIdx", satIndex);
            bundle.putInt("tpIdx", selectedTpIndex);
            dialog.setArguments(bundle);
            dialog.show(getParentFragmentManager(), TpEditDialog.class.getSimpleName());
        }

        @Override
        public void onDelete(int which) {
            // Only which == 0 deletes; any other value leaves the list untouched.
            if (which == 0) {
                // Removing by position shifts every later transponder down by one, and
                // notifyDataSetChanged makes the list show the shift.
                satellite.transponders.remove(selectedTpIndex);
                tpAdapter.notifyDataSetChanged();
            }
        }
    }
}
