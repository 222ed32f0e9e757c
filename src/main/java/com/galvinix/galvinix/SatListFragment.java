/*
 * Lists the satellites held in DVBApp.app.satellites and writes them back through saveSatellites
 * when the view is destroyed. Tapping a row navigates to the transponder list with that index as
 * "satIdx". A long press on an editable row stores its index in holdItemIdx and opens a
 * ConfirmDialog whose SatConfirmListener either opens SatEditDialog or deletes the row. Any
 * options item other than home opens SatEditDialog with a "satIdx" of -1. The adapter reads the
 * global list on every call, so changes show up after notifyDataSetChanged.
 */
package com.galvinix.galvinix;

import android.os.Bundle;
import android.util.Log;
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import dvb.app.ui.ConfirmDialog;
import dvb.app.ui.SatEditDialog;

/**
* Satellite List Fragment.
*/
public class SatListFragment extends Fragment {

	public SatListAdapter satAdapter;
	/**
	 * Index of the last long-pressed satellite, which SatConfirmListener reads when the dialog is
	 * answered; it stays -1 until a long press on an editable row.
	 */
	public int holdItemIdx =-1;
	
	public SatListFragment() {
	}

	@Override
	public void onDestroyView() {
		Log.e("SatListFragment", "Satlist onDestroyView");			
	    super.onDestroyView();
	    
	    // Edits and deletions made on this screen are written out here.
	    DVBApp.app.saveSatellites(DVBApp.app.satellites);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Home navigates up; every other item opens the editor with -1 instead of a list index and
		// returns false.
		if(item.getItemId()==android.R.id.home) {
			Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigateUp();
			
			return true;
		}		
		
		SatEditDialog dialog = new SatEditDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("satIdx", -1);
		dialog.setArguments(bundle);
		dialog.show(getParentFragmentManager(), SatEditDialog.class.getSimpleName());
		
		
		return false;
	}	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_sat_tp, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		View view = inflater.inflate(R.layout.fragment_sat_tp, container, false);
		setHasOptionsMenu(true);
		((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
		
		return view;
		
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle arguments) {
	    final ListView listView = view.findViewById(R.id.sat_tp_list);
	    satAdapter = new SatListAdapter();
	    listView.setAdapter(satAdapter);
	    
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {

				Bundle bundle = new Bundle();
				// The list position goes to the transponder screen as "satIdx", since rows match
				// DVBApp.app.satellites one to one.
				bundle.putInt("satIdx", index);
				
			    try{
			    	Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.action_satlist_to_tplist,bundle);				
			    }catch (Exception e) {
				}
			
			}
	    	
	    });
	    
	    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int index, long id) {

				// Rows with editable 0 only show a toast, so holdItemIdx stays on its last value
				// and no dialog opens.
				if(DVBApp.app.satellites.get(index).editable==0)
					Toast.makeText(getContext(), R.string.strTipsCannotEditDdb, Toast.LENGTH_SHORT).show();
				else {			
					holdItemIdx = index;
					Log.w("SatListFragment", "holdItemIdx "+holdItemIdx);
					ConfirmDialog dialog = new ConfirmDialog();
					dialog.setContent(
							null, 
							null, 
							getString(R.string.strEdit),
							getString(R.string.strDel),
							new SatConfirmListener());
					dialog.show(getParentFragmentManager(), 
							ConfirmDialog.class.getSimpleName());
				}
				
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
	    	
	    });		
			
	}
	
	/**
	 * Confirmation Dialog Listener.
	 */
	public class SatConfirmListener implements ConfirmDialog.ConfirmListener
	{
		@Override
		public void onPositive() {
			
			SatEditDialog dialog = new SatEditDialog();
			Bundle bundle = new Bundle();
			bundle.putInt("satIdx", holdItemIdx);
			dialog.setArguments(bundle);
			dialog.show(getParentFragmentManager(), 
					SatEditDialog.class.getSimpleName());
			
		}

		@Override
		public void onNegative(int type) {
			
			Log.w("SatListFragment", "type "+type+" holdItemIdx "+holdItemIdx+" satCnt "+DVBApp.app.satellites.size());
			// type 0 deletes the held satellite
			if(type==0) {
				// Deletes by position from the global list; the adapter reads that list directly,
				// so the notify is enough to refresh the rows.
				DVBApp.app.satellites.remove(holdItemIdx);
				satAdapter.notifyDataSetChanged();
			}
		}
	}	
	
	public class SatListAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return DVBApp.app.satellites.size();
		}

		@Override
		public Object getItem(int position) {

			return DVBApp.app.satellites.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {

				// A new row gets a ViewHolder, which tags itself onto the view; recycled rows get
				// it back through getTag.
				convertView = View.inflate(getContext(), R.layout.item_sat_line1, null);
				holder = new ViewHolder(convertView);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			DVBApp.Satellite sat = DVBApp.app.satellites.get(position);
			holder.nameText.setText(sat.name);
			holder.infoText.setText(sat.getInfo());
			// Direction 0 is shown as east and any other value as west, the same rule
			// CompassFragment uses to negate west longitudes.
			holder.polarityText.setText(sat.direction == 0?"E":"W");

			return convertView;
		}

		public class ViewHolder {

			public TextView nameText;
			public TextView infoText;
			public TextView polarityText;

			public ViewHolder(View convertView) {
				this.nameText = (TextView) convertView
						.findViewById(android.R.id.text1);
				this.infoText = (TextView) convertView
						.findViewById(R.id.text3);
				this.polarityText = (TextView) convertView
						.findViewById(R.id.text4);

				convertView.setTag(this);
			}
		}
	}
}
