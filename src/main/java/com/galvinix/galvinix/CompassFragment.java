/*
 * Shows a compass screen for aiming an antenna at a chosen satellite. Orientation sensor readings
 * update the azimuth text, and location fixes are formatted, stored in DVBApp.app and passed to
 * CompassView. The satellite and transponder spinners drive the compass target and the transponder
 * message sent to the device. The view fields stay null until onViewCreated finds them, and
 * onDestroyView undoes that method's sensor, timer and location registrations. The selection state
 * lives in DVBApp.app.satIdx and tpIdx, and each updateLocation call queues an all-zero
 * ScanSettings on DVBApp.app.scanQueue.
 */
package com.galvinix.galvinix;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import dvb.app.ui.AntennaPickerDialog;
import dvb.app.ui.CompassTickTask;
import dvb.app.ui.ConfirmDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 *	Compass Fragment.
 */
public class CompassFragment extends Fragment {

	public TextView locationText = null;
	public TextView azimuthText = null;
	public TextView strengthText = null;
	public TextView qualityText = null;
	public Spinner mainAntennaSpinner = null;
	public Button mainAntennaButton = null;
	public CompassView compassView = null;
	public Spinner satListSpinner = null;
	public Spinner tpListSpinner = null;
	public ImageButton locationButton = null;
	
	/**
	 * Rows for the satellite spinner, keyed "name" and "sat" for its two text views, filled by
	 * utils.fillSatList.
	 */
	public List<Map<String, String>> satList = new ArrayList<Map<String, String>>();
	/**
	 * Rows for the transponder spinner, one "tp" string each; it is cleared and refilled in place,
	 * so tpAdapter, which holds this same list, shows the new rows after notifyDataSetChanged.
	 */
	public List<Map<String, String>> tpList = new ArrayList<Map<String, String>>();
	public SimpleAdapter satAdapter = null;
	public SimpleAdapter tpAdapter = null;		
	
	public SensorManager sensorManager = null;
	public AccelerateInterpolator interpolator;
	public Sensor orientationSensor;
	public float azimuth = 0f;				// degree from the top magnetic north (e.g. 15 degree)
	public float previousAzimuth = 0f;		// Previous angle
	
	public LocationManager locationManager = null;
	/**
	 * Listener from the latest requestLocation call; each call replaces it, so the previous one
	 * must be removed with stopLocationUpdates first or it stays registered.
	 */
	public LocationUpdater locationListener = null;
	public Timer compassTimer = null;
	
	public CompassFragment() {
		// Required empty public constructor
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_compass, container, false);
	    // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
	    // fragment.
	    setHasOptionsMenu(true);
	    ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	    return rootView;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		// Only the satellite edit item navigates, and navigation errors are swallowed; false is
		// returned for every item, so none is marked as consumed.
		if (id == R.id.action_sat_edit) {
			try{
				Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.action_compass_to_satlist, null);
			}catch (Exception e) {
			}
		}

		return false;
	}	
	
	@Override
	public void onPrepareOptionsMenu(@NonNull Menu menu) {
		// Both items are made visible each time the menu is prepared while this fragment supplies
		// it.
		menu.findItem(R.id.action_tp_search).setVisible(true);
		menu.findItem(R.id.action_tp_record).setVisible(true);				
	}	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_main, menu);
	}
	
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		
		locationText = view.findViewById(R.id.idTxtLocation);
		azimuthText = view.findViewById(R.id.idTxtAzimuth);
		strengthText = view.findViewById(R.id.idTxtStrength);
		qualityText = view.findViewById(R.id.idTxtQuality);
		mainAntennaSpinner = view.findViewById(R.id.idSpMainAntenna);
		mainAntennaButton = view.findViewById(R.id.idBtnMainAntenna);
		compassView = view.findViewById(R.id.idMainCompass);
		satListSpinner = view.findViewById(R.id.idSpMainSatList);
		tpListSpinner = view.findViewById(R.id.idSpMainTpList);
		locationButton = view.findViewById(R.id.idImgBtnLocation);
		

		interpolator = new AccelerateInterpolator();
		
		// Get reference of the SensorManager
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		// The orientation sensor reports azimuth in degrees in values[0], which sensorListener
		// reads.
		orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);    
		sensorManager.registerListener(sensorListener, 
				orientationSensor, 
	            SensorManager.SENSOR_DELAY_NORMAL);
		
		// start the periodic compass task
	    try {
			compassTimer = new Timer();
			// Ticks start after 100 ms and repeat every 10 ms on the timer's own thread, until
			// onDestroyView cancels the timer.
			compassTimer.schedule(new CompassTickTask(this), 100, 10);			
		} catch (IllegalStateException e) {
			Log.e("CompassFragment", "timer error");
		}
	    
	    utils.fillSatList(satList);
	    
	    satAdapter = new SimpleAdapter(getContext(), 
	    		satList,
	    		R.layout.item_sat_line2, 
	            new String[] { "name", "sat" },
	            new int[] { android.R.id.text1, R.id.text3 });

		
		tpAdapter = new SimpleAdapter(getContext(), 
				tpList,
				R.layout.item_tp_line, 
	            new String[] { "tp" },
	            new int[] { android.R.id.text1 } );
		
		satAdapter.setDropDownViewResource(R.layout.item_sat_pop);
		satListSpinner.setAdapter(satAdapter); 		
		satListSpinner.setOnItemSelectedListener(new SatSelectionListener());

		tpAdapter.setDropDownViewResource(R.layout.item_normal);
		tpListSpinner.setAdapter(tpAdapter); 	
		tpListSpinner.setOnItemSelectedListener(new SatSelectionListener());
		// Done after both adapters and listeners are set, so the resulting selection event can
		// fill tpList through SatSelectionListener.
		satListSpinner.setSelection(DVBApp.app.satIdx);
		
		locationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes the old listener before requestLocation creates a new one; the text
				// shows the waiting message until onLocationChanged overwrites it.
				stopLocationUpdates();
				requestLocation();
				locationText.setText(R.string.strGettingLocation);
			}
		});
		
		
		ArrayAdapter<String> lnbAdapter = new ArrayAdapter<String>(getContext(), 
				R.layout.item_tp_line);
		
		String[] lnbItems = getResources().getStringArray(R.array.sa_lnb_frq);
		
		for ( String str : lnbItems )
			lnbAdapter.add(str);
		
		mainAntennaSpinner.setAdapter(lnbAdapter);
		// The stored LNB index must be within the sa_lnb_frq array, whose entries fill this
		// spinner in order.
		mainAntennaSpinner.setSelection(DVBApp.app.lnb.idx);
		
		mainAntennaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AntennaPickerDialog dialog = new AntennaPickerDialog();
				dialog.show(getParentFragmentManager(), AntennaPickerDialog.class.getSimpleName());
			}
		});		
		
		/* Get LocationManager object from System Service LOCATION_SERVICE */
		LocationManager locationManager = (LocationManager)DVBApp.app.getSystemService(Context.LOCATION_SERVICE);

		/* Check if GPS enabled */		
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// With GPS off, the user is asked to open the location settings; GpsSettingsListener
			// handles the answer, and no location request is made here.
			ConfirmDialog dialog = new ConfirmDialog();
			dialog.setContent(
					getString(R.string.strOpenGPS), 
					getString(R.string.strGPSTips), 
					getString(R.string.strSetting),
					getString(R.string.strNo),
					new GpsSettingsListener());
			dialog.show(getParentFragmentManager(), 
					ConfirmDialog.class.getSimpleName());
		}
		else{

			// With GPS on, listening restarts, and a stored fix is shown at once; a zero in either
			// coordinate counts as no stored fix, so a point on the equator or prime meridian is
			// not shown from the cache.
			stopLocationUpdates();
			
			requestLocation();

			if(DVBApp.app.latitude!=0 && DVBApp.app.longitude!= 0)
				updateLocation(DVBApp.app.latitude, DVBApp.app.longitude);
		}	
		
		((MainActivity)getActivity()).handler.post(new Runnable() {

			@Override
			public void run() {
				try{
					((MainActivity)getActivity()).refresh();
				}catch(Exception e) {
				}
			}
		});
		
	}
	
	/**
	 * Gps Setting Listener.
	 */
	public class GpsSettingsListener implements ConfirmDialog.ConfirmListener
	{
		@Override
		public void onNegative(int type) {
		}

		@Override
		public void onPositive() {

			// Opens the system location settings; if no activity can handle the intent, the
			// exception is ignored and nothing happens.
			Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
			try {
				// request code 10 is handled in onActivityResult
			    startActivityForResult(myIntent, 10);
			} catch ( ActivityNotFoundException e ) { }
		}
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored: every return from the settings screen restarts location
		// listening, whether or not GPS was turned on.
		if (requestCode == 10) {
			stopLocationUpdates();
			requestLocation();
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    
		// If MainActivity's satellite count no longer matches the list size, both indices go back
		// to 0, so they cannot point past a list that shrank.
		if(((MainActivity)getActivity()).satCount!=DVBApp.app.satellites.size()) {
			DVBApp.app.satIdx = 0;
			DVBApp.app.tpIdx = 0;
		}
		
		utils.dropDownListFixAndroid8(mainAntennaSpinner);		
		// Puts the spinners back on the indices held in DVBApp.app.
		mainAntennaSpinner.setSelection(DVBApp.app.lnb.idx);
		
		utils.dropDownListFixAndroid8(satListSpinner);
	    utils.dropDownListFixAndroid8(tpListSpinner);		
		satListSpinner.setSelection(DVBApp.app.satIdx);
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
		// Releases what onViewCreated registered; the timer cannot be restarted after cancel, so a
		// recreated view makes a new one.
		sensorManager.unregisterListener(sensorListener, orientationSensor);
		compassTimer.cancel();
		stopLocationUpdates();
	}	
	
	public SensorEventListener sensorListener = new SensorEventListener() {
		@Override
	    public void onSensorChanged(SensorEvent event) {
		
			// Adding 720 before the modulo turns any reading from -720 up into 0 to 360: 350.4
			// gives 1070.4 % 360 = 350.4, rounded to 350, and -10 gives 710 % 360 = 350.
			azimuth = Math.round((event.values[0] + 720f) % 360f);
			
			try{
				// getString needs an attached fragment; any exception from a callback after detach
				// is ignored.
				azimuthText.setText(azimuth+getString(R.string.strDegree));
			}catch(Exception ex) {
			}
		}
		
		@Override
	    public void onAccuracyChanged(Sensor sensor, int accuracy) {
	    }
	};	

	public final void updateLocation(double latitude, double longitude) {

		// The pattern prints at least one integer digit and one to three decimals, so 51.50735
		// becomes "51.507" and 2.0 becomes "2.0".
		DecimalFormat formatter = new DecimalFormat("###0.0##");
		
		String strLatitude = formatter.format(latitude) +" N";
		// Zero counts as south or west, so a latitude of 0 shows "0.0 S"; a negative value is
		// negated first, so -33.8688 shows "33.869 S".
		if(latitude<=0)
			strLatitude = formatter.format(-1*latitude) +" S";
			
		String strLongitude = formatter.format(longitude) +" E";
		if(longitude<=0)
			strLongitude = formatter.format(-1*longitude) +" W";
		
		locationText.setText(strLatitude+" "+strLongitude);
		
		// CompassView takes longitude first, the reverse of this method's parameters.
		compassView.setLocation(longitude, latitude);	
		
		// Every field is zero; the lock on scanQueue is held while adding, so code that
		// synchronizes on the same queue sees the add whole.
		DVBApp.ScanSettings param = new DVBApp.ScanSettings();
		
		param.fec = 0; 
		param.frequency = 0; 
		param.modulation = 0;
		param.pid = 0; 
		param.polarization= 0; 
		param.scanMode = 0; 
		param.symbolRate = 0;
		param.type = 0;
		
		synchronized (DVBApp.app.scanQueue) {
			DVBApp.app.scanQueue.add(param);
		}
		
	}	
	
	public void updateSignal(int level, int strength , int quality) {
		
		// a level of -1 means no signal
		compassView.setSignal(strength  , quality , level==-1 ? 0 : level);
		
		// With level -1 both texts show "-%"; otherwise the raw numbers get a percent sign.
		if(level==-1){
			strengthText.setText("-%");
			qualityText.setText("-%");
		}else{
			strengthText.setText(strength+"%");
			qualityText.setText(quality+"%");
		}
	}	
	/* Stop requesting location updates */
	public final void stopLocationUpdates() {
	    
		// Does nothing until requestLocation has created a listener, and it uses the
		// locationManager field set there.
		if(locationListener!=null)
			locationManager.removeUpdates(locationListener);	    
	}
	
	/* Request location updates from the best enabled provider. */
	public final void requestLocation() {

	    // Both flags are true when the permission is missing; the request is made only when both
	    // are missing, so coarse access alone is enough to go on.
	    boolean permissionGPS = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
	    boolean permissionNetwork = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
	    
	    
	    if ((permissionGPS && permissionNetwork)) {

	        Log.w("CompassFragment", "request permission");
	        // Request code 2 is matched in onRequestPermissionsResult, which calls this method
	        // again once access is granted.
	        ActivityCompat.requestPermissions(getActivity(), 
	        		new String[] { Manifest.permission.ACCESS_FINE_LOCATION},
	                2);
	        return;
	    }		
		 
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria ();
		 
		// With true, only an enabled provider is returned, or null if none is enabled.
		String provider = locationManager.getBestProvider(criteria,true);		
		Log.e("CompassFragment", "location Provider "+provider);
		 
        locationListener = new LocationUpdater();
		 
		// Updates are requested only for the network or GPS provider, with no minimum interval and
		// a 1 metre minimum distance; any other provider, or null, leaves the new listener
		// unregistered.
		if (LocationManager.NETWORK_PROVIDER.equals(provider) || LocationManager.GPS_PROVIDER.equals(provider)) {
			try {
				locationManager.requestLocationUpdates(provider, 0, 1, locationListener);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String[] permissions, int[] grantResults) {
	    
	    if (requestCode == 2) {
		    // Only one permission is requested, so only the first result is checked; a denial
		    // leaves location off without asking again.
		    if (grantResults.length > 0
		        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    	
				requestLocation();		        
		    } 
	    } 
	}	
	
	public class LocationUpdater implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			
			if (location == null){
				return;
			}			
			
			// The fix is kept in DVBApp.app, so onViewCreated can show it right away on the next
			// visit.
			DVBApp.app.latitude = location.getLatitude();
			DVBApp.app.longitude = location.getLongitude();
			
			Log.w("CompassFragment", "longitude:"+DVBApp.app.longitude+"  latitude:"+DVBApp.app.latitude);
			
			updateLocation(DVBApp.app.latitude, DVBApp.app.longitude);
			
			// Listening is one-shot: after the first fix, updates stop until requestLocation is
			// called again.
			stopLocationUpdates();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
		
	}	

	/**
	 * One class serves both spinners and tells them apart by the id of the spinner passed in.
	 */
	public class SatSelectionListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {

			if (parent.getId() == R.id.idSpMainSatList) {

				// Position indexes DVBApp.app.satellites directly, so satList rows must be in the
				// same order as that list.
				DVBApp.Satellite sat = DVBApp.app.satellites.get(position);

				tpList.clear();

				Map<String, String> map;
				for ( DVBApp.Transponder tp : sat.transponders ) {

					map = new HashMap<String, String>();
					map.put("tp", tp.getFrequency()+"/"+tp.getSymbolRate()+"/"+tp.getPolarization());

					tpList.add(map);
				}

				// An empty satellite gets a "None" row, so the spinner is never empty; selecting
				// it is caught by the size check below.
				if(tpList.size()==0){
					map = new HashMap<String, String>();
					map.put("tp", "None");

					tpList.add(map);
				}

				tpAdapter.notifyDataSetChanged();
				DVBApp.app.satIdx = position;
				utils.dropDownListFixAndroid8(tpListSpinner);
				// tpIdx is kept rather than reset, so it may point past the new list; the
				// transponder branch checks this before using it.
				tpListSpinner.setSelection(DVBApp.app.tpIdx);

				// a non-zero direction is west, given as a negative position
				compassView.setSatPosition(sat.direction != 0 ? sat.longitude * -1.0 : sat.longitude);

			} else if (parent.getId() == R.id.idSpMainTpList) {

				// The index is stored before the bounds check, so DVBApp.app keeps it even when
				// the branch returns early.
				DVBApp.app.tpIdx = position;

				DVBApp.Satellite sat = DVBApp.app.satellites.get(DVBApp.app.satIdx);
				// With the "None" row the transponder list is empty, so position 0 gives size 0 <=
				// 0 and nothing is sent.
				if(sat.transponders.size()<=DVBApp.app.tpIdx){
					Log.w("CompassFragment", "tpIdx>tpSize "+DVBApp.app.tpIdx+" "+DVBApp.app.tpIdx);
					return;
				}

				DVBApp.Transponder tp = sat.transponders.get(position);

				byte[] data = new byte[5];

				// Frequency and symbol rate are each sent as their low 16 bits, high byte first: a
				// frequency of 11766 (0x2DF6) becomes 0x2D, 0xF6, and a symbol rate of 27500
				// (0x6B6C) becomes 0x6B, 0x6C.
				data[0] = (byte) ((tp.frequency >> 8) & 0xFF);
				data[1] = (byte) (tp.frequency & 0xFF);
				data[2] = (byte) ((tp.symbolRate >> 8) & 0xFF);
				data[3] = (byte) (tp.symbolRate & 0xFF);
				data[4] = (byte) tp.polarization;
				// polarization values 2 and 3 are sent as 0 and 1
				if(data[4]==2 || data[4]==3)
					data[4] -= 2;

				// MSG_TP_SET carries the transponder to the device. It is only sent while
				// connected; otherwise the readings show "-%".
				SatMsgManager.SatMsg msg = new SatMsgManager.SatMsg(SatMsgManager.SatMsg.MSG_TP_SET, data);
				msg.read=false;

				if(DVBApp.app.connected) {
					// The readings show 0% until updateSignal reports values for the new
					// transponder.
					strengthText.setText("0%");
					qualityText.setText("0%");
					DVBApp.app.satMsgManager.send(0,msg);
				}else{
					strengthText.setText("-%");
					qualityText.setText("-%");
				}
			}


		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}	
}
