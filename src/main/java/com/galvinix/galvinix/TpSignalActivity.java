/*
 * Shows live signal readings for four transponders of one satellite and cycles the receiver
 * through them. onCreate, and resetUI after settings return, fill the satellite and transponder
 * spinners from the shared SatFinderApp.app state. They also load the four saved list indices into
 * tp[] and send the transponder in slot currentTp to the client. SatFinderApp.app routes replies
 * to tpSignalHandler, which draws the readings and moves to the next slot. The spinner listener
 * swaps in a new transponder for whichever slot Tp4SignalView reports as selected. A rightward
 * fling writes the indices back; the handler is unregistered on that fling and in onDestroy.
 */
package com.galvinix.galvinix;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.galvinix.galvinix.SatFinderApp.SatInfo;
import com.galvinix.galvinix.SatFinderApp.TpInfo;
import com.galvinix.galvinix.SatMsgManager.SatMsg;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TpSignalActivity extends Activity {
	private static final String TAG="TpSignalActivity";//$NON-NLS-1$

	/**
	 * Static, so its value survives new instances; its parity picks the blinking icon while
	 * Bluetooth is connecting.
	 */
	static int iconFlag = 0;
	private GestureDetector gestureDetector = null;
	private Tp4SignalView tpSignals = null;
	private Spinner spTpList = null;
	private Spinner spSatList = null;
	private Spinner spAntenna = null;
	private Button btnAntenna = null;
	private List<Map<String, String>> satListMap = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> tpListMap = new ArrayList<Map<String, String>>();
	private SimpleAdapter satListSa = null;
	private SimpleAdapter tpListSa = null;
	/**
	 * Transponders for the four slots of tpSignals; slot i is shown by tpSignals.setTp(i, ...).
	 */
	private TpInfo[] tp=new TpInfo[4];
	/**
	 * Slot whose transponder was last sent to the client with setTp2Client, kept in the range
	 * 0..3.
	 */
	private int currentTp=0;
	/**
	 * Number of signal reports received since the last slot switch; the handler resets it to 0
	 * when it switches.
	 */
	private int getSignalTime = 0;
	private List<SatFinderApp.TpInfo> satTpList = null;
	/**
	 * Index into satTpList for each slot, loaded with getTp4Idx and saved back with setTp4Idx when
	 * the activity is closed by a fling.
	 */
	private int[] tpPos=new int[4];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    this.setContentView(R.layout.act_tp_signal);
	    
	    ActionBar actionBar = this.getActionBar();
	    actionBar.setDisplayShowTitleEnabled(false);
	    actionBar.setDisplayShowHomeEnabled(true);
	    
	    tpSignals = (Tp4SignalView) this.findViewById(R.id.idTp4Signal);
	    spTpList = (Spinner) this.findViewById(R.id.idSpTpSignalTpList);
	    spSatList = (Spinner)this.findViewById(R.id.idSpTpSatList);
	    btnAntenna = (Button) this.findViewById(R.id.idBtnTpAntenna);
	    spAntenna = (Spinner) this.findViewById(R.id.idSpTpAntenna);
	    // After this, signal messages from the app reach this activity; it must be cleared again
	    // or the app keeps posting to a finished activity.
	    SatFinderApp.app.tpSignalHandler = tpSignalHandler;
	    
	    ArrayAdapter<String> lnbAdapter = new ArrayAdapter<String>(this, R.layout.item_tp_line);
	    String[] lnb_list = getResources().getStringArray(R.array.sa_lnb_frq);
	    for(int i=0; i<lnb_list.length; i++)
	    	lnbAdapter.add(lnb_list[i]);
	    spAntenna.setAdapter(lnbAdapter);
	    // lnb_type is used directly as a position in the sa_lnb_frq array.
	    spAntenna.setSelection(SatFinderApp.app.antennaSet.lnb_type);
	    
	    btnAntenna.setOnClickListener(new View.OnClickListener() 
	    {
	      @Override
	      public void onClick(View v) 
	      {
	        Intent intent = new Intent(getApplicationContext(), AntennaActivity.class);
	        // Request code 0 makes onActivityResult copy the possibly changed lnb_type back into
	        // spAntenna.
	        startActivityForResult(intent,0);
	      }
	    });

	    // The app fills satListMap; the adapter binds its "name" and "sat" keys.
	    SatFinderApp.app.SatList2Adapter(satListMap);
	    satListSa = new SimpleAdapter(this, satListMap, R.layout.item_sat_line2,
	    	new String[]{"name", "sat"}, new int[]{android.R.id.text1, R.id.text3}); //$NON-NLS-1$ //$NON-NLS-2$
	    satListSa.setDropDownViewResource(R.layout.item_sat_pop);
	    SpinnerSelectedListener spinnerSelectedListener = new SpinnerSelectedListener();
	    spSatList.setAdapter(satListSa);
	    spSatList.setOnItemSelectedListener(spinnerSelectedListener);
	    // When this selection reaches SpinnerSelectedListener, it rebuilds tpListMap for the
	    // satellite and stores satIdx again.
	    spSatList.setSelection(SatFinderApp.app.satIdx);

	    // satIdx must be a valid index into satListData.
	    SatInfo sat = SatFinderApp.app.satListData.get(SatFinderApp.app.satIdx);
		satTpList = sat.tpListData;
		
		SatFinderApp.app.getTp4Idx(tpPos);
	    // With an empty transponder list the slots and the client's transponder are left as they
	    // were.
	    if (satTpList.size()>0) {
	    	for (int i=0; i<4; i++) {
	    		int j=tpPos[i];
	    		Log.w(TAG, i+" "+ tpPos[i]+" "+satTpList.size());//$NON-NLS-1$//$NON-NLS-2$
	    		// A saved index may point past the end of the current satellite's transponder
	    		// list. In that case the slot falls back to i modulo the list size. For example,
	    		// with tpPos {0,5,9,12} and 3 transponders, slot 1 gets 1%3=1 and slot 3 gets 3%3=0.
	    		if (j>=satTpList.size())
	    			j = i%satTpList.size();
	    		Log.w(TAG, j+" "); //$NON-NLS-1$
	    		tp[i]=satTpList.get(j);
	    		Log.w(TAG, i+" " +tp[i].toString()); //$NON-NLS-1$
	    		tpSignals.setTp(i, tp[i].toString());
	    		}
    		// Starts the signal cycle on slot currentTp, which is 0 on a new instance.
    		SatFinderApp.app.setTp2Client(tp[currentTp]);
	    }
	    
	    // Entries use TpInfo.toString(), the same text the signal view shows for each slot.
	    tpListMap.clear();
		Iterator<TpInfo> iter = sat.tpListData.iterator();
		while (iter.hasNext())
		{
			TpInfo ti = iter.next();
			Map<String, String> TpMap = new HashMap<String, String>();
			TpMap.put("tp", ti.toString());//$NON-NLS-1$
			tpListMap.add(TpMap);
		}	    
	    
		
		tpListSa = new SimpleAdapter(this, tpListMap, R.layout.item_normal, new String[]{"tp"}, new int[]{android.R.id.text1}); //$NON-NLS-1$
		spTpList.setAdapter(tpListSa);
		spTpList.setOnItemSelectedListener(new SpinnerSelectedListener());
		// The transponder spinner starts on slot 0's saved index, or on 0 when that index is past
		// the end of the list.
		spTpList.setSelection(tpPos[0]>=satTpList.size()?0:tpPos[0]);
		
		gestureDetector = new GestureDetector(this,  
			new GestureDetector.SimpleOnGestureListener()
			{
				@Override  
	            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
				{ 
					// Flings with more than 200 px of vertical travel or less than 150 px/s of
					// horizontal speed are swallowed with no action.
					if(Math.abs(e1.getRawY() - e2.getRawY()) > 200 || Math.abs(velocityX)<150)
						return true;
					// A swipe more than 200 px to the right unregisters the handler first, so no
					// message arrives while finishing, and saves tpPos before closing.
					if(e2.getRawX() - e1.getRawX() > 200)
	            	{
	                	SatFinderApp.app.tpSignalHandler = null;
	                	SatFinderApp.app.setTp4Idx(tpPos);
	                	finish();
	            	}
					else
						return super.onFling(e1, e2, velocityX, velocityY);
					return true;
				}
			}
		);		
	}
	
	/**
	 * Runs after SettingsActivity returns (request code 7) and rebuilds everything onCreate builds
	 * except the gesture detector and the handler registration, which stay in place. Reloading
	 * tpPos here drops slot changes made since the last save.
	 */
	private void resetUI()
	{
	    this.setContentView(R.layout.act_tp_signal);
	    
	    tpSignals = (Tp4SignalView) this.findViewById(R.id.idTp4Signal);
	    spTpList = (Spinner) this.findViewById(R.id.idSpTpSignalTpList);
	    spSatList = (Spinner)this.findViewById(R.id.idSpTpSatList);
	    btnAntenna = (Button) this.findViewById(R.id.idBtnTpAntenna);
	    spAntenna = (Spinner) this.findViewById(R.id.idSpTpAntenna);
	    
	    ActionBar actionBar = this.getActionBar();
	    actionBar.setDisplayShowTitleEnabled(false);
	    actionBar.setDisplayShowHomeEnabled(true);
	    
	    ArrayAdapter<String> lnbAdapter = new ArrayAdapter<String>(this, R.layout.item_tp_line);
	    String[] lnb_list = getResources().getStringArray(R.array.sa_lnb_frq);
	    for(int i=0; i<lnb_list.length; i++)
	    	lnbAdapter.add(lnb_list[i]);
	    spAntenna.setAdapter(lnbAdapter);
	    spAntenna.setSelection(SatFinderApp.app.antennaSet.lnb_type);
	    
	    btnAntenna.setOnClickListener(new View.OnClickListener() 
	    {
	      @Override
	      public void onClick(View v) 
	      {
	        Intent intent = new Intent(getApplicationContext(), AntennaActivity.class);
	        startActivityForResult(intent,0);
	      }
	    });

	    SatFinderApp.app.SatList2Adapter(satListMap);
	    satListSa = new SimpleAdapter(this, satListMap, R.layout.item_sat_line2,
	    	new String[]{"name", "sat"}, new int[]{android.R.id.text1, R.id.text3}); //$NON-NLS-1$ //$NON-NLS-2$
	    satListSa.setDropDownViewResource(R.layout.item_sat_pop);
	    SpinnerSelectedListener spinnerSelectedListener = new SpinnerSelectedListener();
	    spSatList.setAdapter(satListSa);
	    spSatList.setOnItemSelectedListener(spinnerSelectedListener);
	    spSatList.setSelection(SatFinderApp.app.satIdx);

	    SatInfo sat = SatFinderApp.app.satListData.get(SatFinderApp.app.satIdx);
		satTpList = sat.tpListData;
		
		SatFinderApp.app.getTp4Idx(tpPos);
	    if (satTpList.size()>0) {
	    	for (int i=0; i<4; i++) {
	    		int j=tpPos[i];
	    		Log.w(TAG, i+" "+ tpPos[i]+" "+satTpList.size());//$NON-NLS-1$//$NON-NLS-2$
	    		if (j>=satTpList.size())
	    			j = i%satTpList.size();
	    		Log.w(TAG, j+" "); //$NON-NLS-1$
	    		tp[i]=satTpList.get(j);
	    		Log.w(TAG, i+" " +tp[i].toString()); //$NON-NLS-1$
	    		tpSignals.setTp(i, tp[i].toString());
	    		}
    		SatFinderApp.app.setTp2Client(tp[currentTp]);
	    }
	    
	    tpListMap.clear();
		Iterator<TpInfo> iter = sat.tpListData.iterator();
		while (iter.hasNext())
		{
			TpInfo ti = iter.next();
			Map<String, String> TpMap = new HashMap<String, String>();
			TpMap.put("tp", ti.toString());//$NON-NLS-1$
			tpListMap.add(TpMap);
		}	    
	    
		
		tpListSa = new SimpleAdapter(this, tpListMap, R.layout.item_normal, new String[]{"tp"}, new int[]{android.R.id.text1}); //$NON-NLS-1$
		spTpList.setAdapter(tpListSa);
		spTpList.setOnItemSelectedListener(new SpinnerSelectedListener());
		spTpList.setSelection(tpPos[0]>=satTpList.size()?0:tpPos[0]);
		
	}

	/**
	 * Message what 7 only rebuilds the options menu. That re-runs onCreateOptionsMenu and so
	 * toggles iconFlag. Any other message must carry a SatMsg in obj.
	 */
	Handler tpSignalHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what == 7)
				getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
			else
			{
				SatMsg cmd = (SatMsg)msg.obj;
				
				switch(cmd.cmd)
				{
					case SatMsg.MSG_GET_SIGNAL_VALUE:
						// The first three reports after a switch are skipped. Reports with counts
						// 3, 4 and 5 are drawn, and the sixth report triggers the switch.
						if (getSignalTime>2) {
							tpSignals.setSignal(currentTp, cmd.data[1], cmd.data[2]);
						}
						getSignalTime++;
						// switch to the next of the four transponders after a few signal reports
						if (getSignalTime>5) {
							getSignalTime=0;
							// Round robin over the slots, for example 3 goes back to 0.
							currentTp=(currentTp+1)%4;
							SatFinderApp.app.setTp2Client(tp[currentTp]);
						}
						break;
					default:
				}
			}
		}
	};
	
	@Override 
	protected void onDestroy()
	{ 
		super.onDestroy();
		// Keeps the app from posting signal messages to a destroyed activity.
		SatFinderApp.app.tpSignalHandler = null;
	}
	
	/**
	 * Refills satListMap from the app's satellite list with a name, longitude and direction entry
	 * for each satellite.
	 */
	public void SatList2Adapter()
	{
		satListMap.clear();
		Iterator<SatInfo> iter = SatFinderApp.app.satListData.iterator();
		while (iter.hasNext())
		{
			SatInfo si = iter.next();
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", si.name); //$NON-NLS-1$
			map.put("log", si.getLongitude()); //$NON-NLS-1$
			map.put("dir", si.getDirection()); //$NON-NLS-1$
			satListMap.add(map);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
        // The gesture detector gets the event first. Anything it consumes stops here.
        if(!gestureDetector.onTouchEvent(event)) 
        {
        	int[] pos = new int[2];
        	tpSignals.getLocationOnScreen(pos);
        	// Only touches at or above the signal view's bottom edge, measured from its screen
        	// position, go on; lower touches are consumed.
        	if(!(event.getY() > (pos[1]+tpSignals.getBottom())))
        	{
        		// 需使 OnItemSelectedListener()生效,因系統會保留 OnTouchEvent 事件以改變mOldSelectedPosition值
    			if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_DOWN == event.getAction())
    			{
    				try
    				{
    					// A private AdapterView field is reached by reflection. If that fails the
    					// stack trace is printed and the event is still passed to the spinner.
    					Field field = AdapterView.class.getDeclaredField("mOldSelectedPosition"); //$NON-NLS-1$
    					field.setAccessible(true);
    					field.setInt(spTpList, -1);
    				}
    				catch(NoSuchFieldException e)
    				{
    					e.printStackTrace();
    				}
    				catch(IllegalAccessException e)
    				{
    					e.printStackTrace();
    				}
    				catch(IllegalArgumentException e)
    				{
    					e.printStackTrace();
    				}
    				// Forwards the raw touch so taps over the signal area operate the transponder
    				// spinner.
    				spTpList.dispatchTouchEvent(event);
    			}
        		return super.onTouchEvent(event);
        	}
        	return true;
        }
        else
        		return true;
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		Log.w(TAG, "requsetCode "+requestCode+" resultCode "+resultCode); //$NON-NLS-1$ //$NON-NLS-2$
		// Request codes are 0 for antenna settings, 1 for a QR scan, 4 for satellite list editing,
		// 6 for transponder selection and 7 for settings.
		if (0 == requestCode)
		{
			spAntenna.setSelection(SatFinderApp.app.antennaSet.lnb_type);
		}
		else if (1 == requestCode)	// set server from QR code
		{
			if (resultCode == RESULT_OK) 
			{
				String result = data.getExtras().getString("result"); //$NON-NLS-1$
				if(result != null && result.startsWith("udp://")) //$NON-NLS-1$
				{
					Log.e(TAG, result);
					SatFinderApp.app.lastServer = result;
					Editor sp = getSharedPreferences("settingConfig", MODE_PRIVATE).edit(); //$NON-NLS-1$
					sp.putString("lastServer", SatFinderApp.app.lastServer); //$NON-NLS-1$
					sp.commit();
					// The current connection is closed before a new SatUdpConn is created, swapped
					// into satMsgManager and opened with the main handler.
					SatFinderApp.app.satMsgManager.getConnInterface().close();
					SatFinderApp.app.udpConn = new SatUdpConn(result);
					SatFinderApp.app.satMsgManager.changeConnInterface(SatFinderApp.app.udpConn);
					SatFinderApp.app.udpConn.open(SatFinderApp.app.mainHandler);
				} 
				else 
				{
					Log.e(TAG, "error server url"); //$NON-NLS-1$
				}
			 }
		}
		else if (4 == requestCode)
        {
			resetSatList();
        }
        else if (6 == requestCode)
        {
        	resetTpSelect();
        }
        else if (7 == requestCode)
        {
        	Log.w(TAG, "tp signal reset UI");
        	resetUI();
        }
	}

	/**
	 * Clearing the old position makes setSelection(tpIdx) reach the listener even when tpIdx
	 * equals the current selection. The listener then applies it to the slot selected in the
	 * signal view.
	 */
	private void resetTpSelect()
	{
		try{
			Field field = AdapterView.class.getDeclaredField("mOldSelectedPosition"); //$NON-NLS-1$
			field.setAccessible(true);
			field.setInt(spTpList, -1);
		}catch(NoSuchFieldException e) {
			e.printStackTrace();
		}catch(IllegalAccessException e) {
			e.printStackTrace();
		}catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
		spTpList.setSelection(SatFinderApp.app.tpIdx);
	}
	  
	/**
	 * Refreshes the satellite list after editing. Both spinners' old positions are cleared so
	 * selecting satIdx again still runs the listener and rebuilds the transponder list.
	 */
	private void resetSatList()
	{
		SatFinderApp.app.SatList2Adapter(satListMap);
		satListSa.notifyDataSetChanged();
		try{
			Field field = AdapterView.class.getDeclaredField("mOldSelectedPosition"); //$NON-NLS-1$
			field.setAccessible(true);
			field.setInt(spSatList, -1);
			field.setInt(spTpList, -1);
		}catch(NoSuchFieldException e) {
			e.printStackTrace();
		}catch(IllegalAccessException e) {
			e.printStackTrace();
		}catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
		spSatList.setSelection(SatFinderApp.app.satIdx);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		
		MenuItem btnWifi = menu.findItem(R.id.action_connect);
		// Icon priority: network connected and handshaked, then Bluetooth connected, then
		// Bluetooth connecting, which alternates two icons on each rebuild, then unconnected.
		if(SatFinderApp.app.netConnected && SatFinderApp.app.clientHandshaked) 
			btnWifi.setIcon(R.drawable.ic_net_connected);
		else if(SatFinderApp.app.btConnected)
			btnWifi.setIcon(R.drawable.ic_bluetoothconnected);
		else if(SatFinderApp.app.btConnecting)
		{
			iconFlag++;
			if(iconFlag%2 == 0)
				btnWifi.setIcon(R.drawable.ic_bluetoothunconnected);
			else 
				btnWifi.setIcon(R.drawable.ic_bluetoothconnected);
		}
		else 
			btnWifi.setIcon(R.drawable.ic_bluetoothunconnected);
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Transponder search is hidden on this screen.
		menu.findItem(R.id.action_tp_search).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home) 
		{
			finish();
			return true;
		}
		else if(id == R.id.action_settings)
			return true;
		else if(id == R.id.action_connect)
		{
			// The connect item closes an open network connection; otherwise it toggles Bluetooth
			// through the app.
			if(SatFinderApp.app.netConnected)
				SatFinderApp.app.satMsgManager.getConnInterface().close();
			else 
				SatFinderApp.app.switchBluetooth();
			return true;
		}
		else if(id == R.id.action_qr)
		{
			Intent intent = new Intent(getApplicationContext(), CaptureActivity.class);
			startActivityForResult(intent,1);
			return true;
		}
		else if(id == R.id.action_antenna_setting)
		{
			Intent intent = new Intent(getApplicationContext(), AntennaActivity.class);
			startActivityForResult(intent,0);
			return true;
		}
		else if(id == R.id.action_sat_edit)
        {
			Intent intent = new Intent(getApplicationContext(), SatListActivity.class);
			startActivityForResult(intent,4);
			return true;
		}
		else if(id == R.id.asItemAbout)
		{
			Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
			startActivity(intent);
			return true;
		}
		else if(id == R.id.asItemHelp)
		{
			Toast.makeText(TpSignalActivity.this, item.getTitle(), Toast.LENGTH_SHORT).show();
			return true;
		}
		else if(id == R.id.asItemTips)
		{
			Intent intent = new Intent(getApplicationContext(), TipsActivity.class);
			startActivity(intent);
			return true;
		}
		else if(id == R.id.asItemSetting) 
        {
			Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
			// No return here, so this case also reaches super.onOptionsItemSelected.
			startActivityForResult(intent,7);
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Entries read frequency/polarisation/symbol rate, a different format from the toString() text
	 * used in onCreate and resetUI.
	 */
	private void TpList2Adapter(SatInfo sat)
	{
		tpListMap.clear();
		Iterator<TpInfo> iter = sat.tpListData.iterator();
		while (iter.hasNext())
		{
			TpInfo ti = iter.next();
			Map<String, String> TpMap = new HashMap<String, String>();
			TpMap.put("tp", ti.getFrq() + "/" + ti.getPol() + "/" + ti.getSym()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			tpListMap.add(TpMap);
		}	    
	}

	/**
	 * One listener type serves both spinners, which it tells apart by view id.
	 */
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener 
	{
		@Override
		public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) 
		{
			// The slot that a transponder pick replaces is the one tpSignals reports as selected.
			int tpSel = tpSignals.getPosition();
			Log.w(TAG, "pos="+tpSel+" sel="+pos);//$NON-NLS-1$//$NON-NLS-2$
			if(adapter.getId() == R.id.idSpTpSatList)
			{
				// Picking a satellite rebuilds the transponder list and records satIdx. The four
				// slots keep their old transponders until a new transponder is picked.
				TpList2Adapter(SatFinderApp.app.satListData.get(pos));
				tpListSa.notifyDataSetChanged();
				SatFinderApp.app.satIdx = pos;
				satTpList = SatFinderApp.app.satListData.get(pos).tpListData;
			}
			else
			{
			    // pos indexes satTpList, which the satellite branch keeps in step with tpListMap.
			    // The client is not retuned here; the new transponder is sent when the cycle next
			    // reaches that slot.
			    if (satTpList.size()>0) {
			    	tp[tpSel]=satTpList.get(pos);
			    	tpPos[tpSel]=pos;
			    	tpSignals.setTp(tpSel, tp[tpSel].toString());
			    }
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> adapter) 
		{
		}
	}
}
