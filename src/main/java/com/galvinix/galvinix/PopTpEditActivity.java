/*
 * Activity that edits one transponder of a satellite in the shared SatFinderApp.app list, or adds
 * a new one. onCreate picks the satellite from the "satIdx" extra, then takes the transponder
 * named by "tpIdx" or builds a default one, and fills the fields. The OK handler writes the fields
 * back into that same object, so edits land in place and no result is passed back.
 */
package com.galvinix.galvinix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

public class PopTpEditActivity extends Activity {	
	private static final String TAG = "PopTpEdit";
	private boolean isAdd = false;
	private SatFinderApp.SatInfo sat = null;
	private SatFinderApp.TpInfo tp = null;
	class PopTpEditBtnOnClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.btnTpOk){
				EditText et = (EditText)findViewById(R.id.edTpFreq);
				try {
					if(et.getText()!=null && et.getText().length()>0){
						String s = et.getText().toString();
						// Empty fields keep the previous value; text that is no int gives a message and the
						// screen stays.
						tp.frq = Integer.parseInt(s);
					}
					// If the symbol rate fails to parse, the method returns after tp.frq may
					// already have been changed.
					et = (EditText)findViewById(R.id.edTpSym);
					if(et.getText()!=null && et.getText().length()>0){
						String s = et.getText().toString();
						tp.sym = Integer.parseInt(s);
					}
				} catch (NumberFormatException nfe) {
					Toast.makeText(getApplicationContext(), "Number Format Error", Toast.LENGTH_SHORT).show();
					return;
				}
				Spinner sp = (Spinner)findViewById(R.id.spTpPol);
				// Polarization is stored as the spinner position, so the spinner's item order must
				// match the pol values; onCreate restores it with setSelection(tp.pol).
				tp.pol = sp.getSelectedItemPosition();
				Log.e(TAG, "tpAdd");
				// Only a new transponder is inserted, at index 0; an edited one is already the
				// list element.
				if(isAdd){
					sat.tpListData.add(0, tp);
				}
			}else if(v.getId()==R.id.btnTpCancel){
				Log.e(TAG, "tpCancel");
			}
			// Cancel on a new transponder simply drops the object built in onCreate.
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_pop_tp_edit);
		
		PopTpEditBtnOnClickListener btnListener = new PopTpEditBtnOnClickListener();
		
		Intent intent = getIntent();  
		String value = intent.getStringExtra("satIdx");  //get satellite index
		// Integer.valueOf throws NumberFormatException if "satIdx" is missing or not a number.
		int idx = Integer.valueOf(value);	//convert value to int
		sat = SatFinderApp.app.satListData.get(idx);
		
		value = intent.getStringExtra("tpIdx");//get tp index
		// A missing "tpIdx" extra selects add mode.
		if(value!=null){	//edit tp
			isAdd = false;
			idx = Integer.valueOf(value);
			tp = sat.tpListData.get(idx);
		}else{	//add tp
			isAdd = true;
			tp = new SatFinderApp.TpInfo(3880,27500, 0);
			tp.user = 1;
		}
		ImageButton ibn = (ImageButton)findViewById(R.id.btnTpOk);
		ibn.setOnClickListener(btnListener);
		ibn = (ImageButton)findViewById(R.id.btnTpCancel);
		ibn.setOnClickListener(btnListener);
		
		EditText et = (EditText)findViewById(R.id.edTpFreq);
		et.setText(tp.getFrq());
		et = (EditText)findViewById(R.id.edTpSym);
		et.setText(tp.getSym());
		Spinner sp = (Spinner)findViewById(R.id.spTpPol);
		sp.setSelection(tp.pol);
	}
}
