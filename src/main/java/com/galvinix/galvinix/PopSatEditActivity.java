/*
 * Edits one satellite entry in the shared app list or creates a new one. A satIdx string extra
 * selects an existing entry, which is edited in place. Without it, a new user entry with longitude
 * 115.5 is built and, on OK, inserted at the front of the list. sat2ui fills the fields at start
 * and ui2sat copies them back on OK; Cancel just closes.
 */
package com.galvinix.galvinix;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.DecimalFormat;

public class PopSatEditActivity extends Activity {
	private static final String TAG = "SatConfig";
	
	SatFinderApp.SatInfo sat = null;
	private boolean isAdd = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		satConfigButtonOnClickListener btnListener = new satConfigButtonOnClickListener();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_pop_sat_edit);
		
		String tmp = getIntent().getStringExtra("satIdx");
		if (tmp != null) {
			isAdd = false;
			// A non-numeric extra throws NumberFormatException, and an index outside the list
			// throws from get.
			int satIdx = Integer.valueOf(tmp);
			sat = SatFinderApp.app.satListData.get(satIdx);
		} else {
			isAdd = true;
			sat = new SatFinderApp.SatInfo("", 115.50, 0);
			sat.user = 1;
		}
		
		ImageButton btn=(ImageButton)findViewById(R.id.idImgBtnSatOk);
		btn.setOnClickListener(btnListener);
	
		ImageButton btn1=(ImageButton)findViewById(R.id.idImgBtnSatCancel);
		btn1.setOnClickListener(btnListener);			

		sat2ui(sat);
	}

	private void sat2ui(SatFinderApp.SatInfo s) {
		EditText txt = (EditText) findViewById(R.id.satNameValue);
		txt.setText(s.name);
		
		txt = (EditText) findViewById(R.id.longitudeValue);
		// Shows up to four decimals without trailing zeros, so 115.5 stays "115.5" and 12.0 shows
		// as "12".
		DecimalFormat df = new DecimalFormat("####.####");
		txt.setText(df.format(s.longitude));

		Spinner sp = (Spinner) findViewById(R.id.longitudeDir);
		// The spinner position is stored directly as direction, so the spinner's item order must
		// match the direction values.
		sp.setSelection(s.direction);
	}

	/**
	 * Writes name, longitude and direction into s in that order, and returns -1 after a toast if
	 * the longitude doesn't parse. The name is already written by then, and an existing entry is
	 * the list object itself, so that name change stays even though OK is refused.
	 */
	private int ui2sat(SatFinderApp.SatInfo s) {
		EditText txt = (EditText) findViewById(R.id.satNameValue);
		if (txt.getText() != null) {
			String value = txt.getText().toString();
			Log.e(TAG, value);
			if (s != null)
				s.name = value;
			else
				Log.e(TAG, "s == null");
		}
		
		txt = (EditText) findViewById(R.id.longitudeValue);
		if (txt.getText() != null) {
			String value = txt.getText().toString();
		
		try {
	        s.longitude = Double.parseDouble(value);
	    } catch (NumberFormatException nfe) {
            Toast.makeText(getApplicationContext(), "Number Format Error", Toast.LENGTH_SHORT).show();	    	
	        return -1;
	    }
		}

		Spinner sp = (Spinner) findViewById(R.id.longitudeDir);
		s.direction = sp.getSelectedItemPosition();
		
		return 0;
	}
	
	class satConfigButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A parse failure returns before finish, so the screen stays open for correction; only
			// a successful OK on a new entry adds it to the list, and both buttons otherwise close
			// the screen.
			if(v.getId()==R.id.idImgBtnSatOk) {
				if (ui2sat(sat) < 0)
					return;
				
				Log.e(TAG, "");
				if (isAdd) {
					SatFinderApp.app.satListData.add(0, sat);
				}
			}
			else if (v.getId()==R.id.idImgBtnSatCancel) {
				Log.e(TAG, "satCancel");
			}
			finish();
		}
	}
}
