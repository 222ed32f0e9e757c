/*
 * Runs the main screen of a satellite-finder app that talks to a receiver over Bluetooth or UDP,
 * guiding the user to point a dish. On start it loads the satellite list, starts compass and GPS
 * input and opens the message manager, then drives a key-exchange handshake through replies
 * arriving on mainHandler. After the handshake, a one-second timer polls signal strength, quality
 * and lock, and each satellite or transponder choice in the spinners sends a tune command. The
 * first locked signal after a tune queues a report that a background thread sends by UDP. Results
 * from child activities and HTTP downloads also come back through onActivityResult and mainHandler
 * to refresh the lists and settings.
 */
package com.galvinix.galvinix;

import static com.galvinix.galvinix.SatFinderApp.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galvinix.galvinix.AntennaActivity.Lnb;
import com.galvinix.galvinix.SatFinderApp.SatInfo;
import com.galvinix.galvinix.SatFinderApp.TpInfo;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;

public class MainActivity extends Activity {
	private static final String TAG = "MainActivity";
	/**
	 * Backing rows for the satellite spinner, filled by app.SatList2Adapter; after changing them,
	 * satListSa.notifyDataSetChanged must be called for the spinner to show the change.
	 */
	private List<Map<String, String>> satListMap = new ArrayList<Map<String, String>>();
	/**
	 * Backing rows for the transponder spinner, rebuilt by TpList2Adapter each time a satellite is
	 * selected.
	 */
	private List<Map<String, String>> tpListMap = new ArrayList<Map<String, String>>();
	private SimpleAdapter satListSa = null;
	private SimpleAdapter tpListSa = null;
	private Sensor orientationSensor;
	LocationManager locationManager = null;
	private SensorManager sensorManager = null;
	/**
	 * Target azimuth in whole degrees, written by the orientation listener and read by the compass
	 * timer task.
	 */
	private float degree = 0;
	/**
	 * Azimuth the compass needle is drawn at; the timer moves it a little toward degree on each 10
	 * ms tick, so the needle turns smoothly.
	 */
	private float currentDegree = 0;
	private AccelerateInterpolator accInter;
	private GestureDetector gestureDetector = null;
	float[] accelerometerValues = new float[3];
	float[] magneticFieldValues = new float[3];
	float[] values = new float[3];
	float[] R2 = new float[9];
	TextView txtLocation = null;
	TextView txtAzimuth = null;
	TextView txtStrength = null;
	TextView txtQuality = null;
	Spinner spAntenna = null;
	Button btnAntenna = null;
	CompassView mainCompass = null;
	CircleBarView mainSignalbar = null;
	Spinner spSatList = null;
	Spinner spTpList = null;
	ImageButton imgBtnLocation = null;
	SatFinderLocationListener locationListener = null;
	/**
	 * True between onPause and onResume; updateChannelList only requests the next channel name
	 * while this is set.
	 */
	private boolean mainActivityPause = false;
	/**
	 * When true, the next satellite-selection callback keeps the saved app.tpIdx instead of
	 * resetting it to 0, so a restored selection survives the first callback after setup or a list
	 * reload.
	 */
	private boolean keepTpidx = true;
	/**
	 * Stream id of the looping beep; -1 means no beep is playing, and beepDeinit relies on that.
	 */
	private int soundStremId = -1;
	private SoundPool soundPool;
	Timer getSignalTimer;
	TimerTask getSignalTask;
	Timer compassTimer;
	SpinnerSelectedListener spinnerSelectedListener;

	static {
		// Loaded once when the class is first used, before any instance exists; if the library is
		// missing the class fails to load.
		System.loadLibrary("dreamlink-jni");
	}
	
	/**
	 * Re-inflates the layout and rebinds every view after the settings screen returns, reusing the
	 * adapters and listener built in onCreate, so it must only run after onCreate has set
	 * satListSa, tpListSa and spinnerSelectedListener.
	 */
	private void resetUI()
	{
		setContentView(R.layout.act_main);
		// The new satellite spinner will fire a selection callback, and this flag stops that
		// callback from wiping the saved transponder index.
		keepTpidx = true;
		txtLocation = (TextView) findViewById(R.id.idTxtLocation);
		txtAzimuth = (TextView) findViewById(R.id.idTxtAzimuth);
		txtStrength = (TextView) findViewById(R.id.idTxtStrength);
		txtQuality = (TextView) findViewById(R.id.idTxtQuality);
		spAntenna = (Spinner) findViewById(R.id.idSpMainAntenna);
		btnAntenna = (Button) findViewById(R.id.idBtnMainAntenna);
		mainCompass = (CompassView) findViewById(R.id.idMainCompass);
		mainSignalbar = (CircleBarView) findViewById(R.id.idMainSignalbar);
		spSatList = (Spinner) findViewById(R.id.idSpMainSatList);
		spTpList = (Spinner) findViewById(R.id.idSpMainTpList);
		imgBtnLocation = (ImageButton) findViewById(R.id.idImgBtnLocation);

		satListSa.setDropDownViewResource(R.layout.item_sat_pop);
		spSatList.setAdapter(satListSa);
		spSatList.setOnItemSelectedListener(spinnerSelectedListener);

		tpListSa.setDropDownViewResource(R.layout.item_normal);
		spTpList.setAdapter(tpListSa);
		spTpList.setOnItemSelectedListener(spinnerSelectedListener);
		// Reselecting the saved satellite makes the listener refill the transponder list and
		// select app.tpIdx.
		spSatList.setSelection(app.satIdx);
		
		imgBtnLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		        // Dropping the old listener before asking again means only one location request is
		        // pending at a time.
		        locationDeinit();
				locationInit();
				txtLocation.setText(R.string.strGettingLocation);
			}
		});
		ArrayAdapter<String> lnbAdapter = new ArrayAdapter<String>(MainActivity.this,R.layout.item_tp_line);
		String[] lnb_list = getResources().getStringArray(R.array.sa_lnb_frq);
		for (int i = 0; i < lnb_list.length; i++) {
			lnbAdapter.add(lnb_list[i]);
		}
		spAntenna.setAdapter(lnbAdapter);
		// The stored LNB type is used directly as the position in the sa_lnb_frq array, so the
		// array order must match the type numbering.
		spAntenna.setSelection(app.antennaSet.lnb_type);
		btnAntenna.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(getApplicationContext(),AntennaActivity.class);
				startActivityForResult(intent,0);
			}
		});
	}
	/**
	 * Sets up views, shared app state, sensors, location, the connection stack and spinners in a
	 * fixed order: mainHandler is published before any connection exists, the crypto object exists
	 * before the message manager starts, and the satellite list is loaded before it is turned into
	 * adapter rows.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        app.languageConfig();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.act_main);
		txtLocation = (TextView) findViewById(R.id.idTxtLocation);
		txtAzimuth = (TextView) findViewById(R.id.idTxtAzimuth);
		txtStrength = (TextView) findViewById(R.id.idTxtStrength);
		txtQuality = (TextView) findViewById(R.id.idTxtQuality);
		spAntenna = (Spinner) findViewById(R.id.idSpMainAntenna);
		btnAntenna = (Button) findViewById(R.id.idBtnMainAntenna);
		mainCompass = (CompassView) findViewById(R.id.idMainCompass);
		mainSignalbar = (CircleBarView) findViewById(R.id.idMainSignalbar);
		spSatList = (Spinner) findViewById(R.id.idSpMainSatList);
		spTpList = (Spinner) findViewById(R.id.idSpMainTpList);
		imgBtnLocation = (ImageButton) findViewById(R.id.idImgBtnLocation);
		// Connections and downloads report back through this handler, so it has to be registered
		// before the message manager and Bluetooth are started below.
		app.mainHandler = mainHandler;
		app.btConnected = false;
		app.appRunning = true;
		app.SatListLoad(app.satListData);		
		app.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		app.CheckNewVersion();
		
		app.crypto = new CryptoUtils();
		mainActivityPause = false;
		locationInit();
		sensorInit();
		CompassViewUpdaterInit();
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		app.bleAdapter = bluetoothManager.getAdapter();
		app.bleConn = new SatBleConn(app.bleAdapter);
		app.satMsgManager = new SatMsgManager(app.bleConn);
		app.satMsgManager.taskStart();
		// Starts a Bluetooth connection attempt; the result comes back as a what = 1 message to
		// mainHandler.
		app.switchBluetooth();
		
		requestWelcomeConfig();
		app.SatList2Adapter(satListMap);
		satListSa = new SimpleAdapter(MainActivity.this,
				satListMap, R.layout.item_sat_line2, new String[] { "name","sat" },
				new int[] { android.R.id.text1, R.id.text3 });
		satListSa.setDropDownViewResource(R.layout.item_sat_pop);

		// The listener must exist before either spinner gets an adapter, because a selection
		// callback for the satellite spinner fills tpListMap and notifies tpListSa.
		spinnerSelectedListener = new SpinnerSelectedListener();
		spSatList.setAdapter(satListSa);
		spSatList.setOnItemSelectedListener(spinnerSelectedListener);

		tpListSa =  new SimpleAdapter(MainActivity.this,
				tpListMap, R.layout.item_tp_line, new String[] { "tp" }, new int[] { android.R.id.text1 });
		tpListSa.setDropDownViewResource(R.layout.item_normal);
		spTpList.setAdapter(tpListSa);
		spTpList.setOnItemSelectedListener(spinnerSelectedListener);

		spSatList.setSelection(app.satIdx);
		// beepDeinit does nothing here because soundStremId is still -1; the pair simply starts
		// the looping beep when beeping is turned on.
		if (app.beepEnable == 1) {
			beepDeinit();
			beepInit();
		}
		
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, 
			        float velocityY){
				boolean ret = true;
				// A swipe that moves more than 200 px vertically or has a horizontal speed below
				// 150 is consumed without action; only a right-to-left swipe longer than 200 px
				// opens the transponder signal screen with request code 6.
				if (Math.abs(e1.getRawY() - e2.getRawY()) > 200) {
				}
				else if (Math.abs(velocityX) < 150) {
				}
				else if ((e1.getRawX() - e2.getRawX()) > 200)
				{
					Intent intent =new Intent(getApplicationContext(),TpSignalActivity.class);
					startActivityForResult(intent, 6);
				}
				else {
					ret = super.onFling(e1, e2, velocityX, velocityY);
				}
				return ret;
			}
		});
		
		imgBtnLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		        locationDeinit();
				locationInit();
				txtLocation.setText(R.string.strGettingLocation);
			}
		});
		
		// Polling begins now but sends nothing until app.clientHandshaked is set by the version
		// reply.
		startUpdateSignal();
		// Starts the background thread that sends queued lock reports; it runs until
		// app.appRunning turns false in onDestroy.
		sendLockTaskInit();

		ArrayAdapter<String> lnbAdapter = new ArrayAdapter<String>(MainActivity.this,R.layout.item_tp_line);
		String[] lnb_list = getResources().getStringArray(R.array.sa_lnb_frq);
		for (int i = 0; i < lnb_list.length; i++) {
			lnbAdapter.add(lnb_list[i]);
		}
		spAntenna.setAdapter(lnbAdapter);
		spAntenna.setSelection(app.antennaSet.lnb_type);
		btnAntenna.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(getApplicationContext(),AntennaActivity.class);
				startActivityForResult(intent,0);
			}
		});
		
		ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
	}

	/**
	 * Clearing app.appRunning first ends the lock-report thread's loop, then the connection,
	 * sensors, timers, beep and GPS are shut down before the application-level cleanup.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.appRunning = false;
		app.satMsgManager.getConnInterface().close();
		sensorDeinit();
		compassTimer.cancel();
		beepDeinit();
		locationDeinit();
		stopUpdateSignal();
		app.onTerminate();
		Log.e(TAG, "onDestroy");
	}

	/**
	 * Request codes: 0 antenna settings, 1 QR scan, 4 satellite editor, 6 transponder signal
	 * screen, 7 settings, 8 channel list; each branch restores the state that the child screen may
	 * have changed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.w(TAG, "requsetCode " + requestCode + " resultCode " + resultCode);
		if (requestCode == 0) {
			spAntenna.setSelection(app.antennaSet.lnb_type);
		}
		else if (1 == requestCode)
		{
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String result = bundle.getString("result");
				if (null != result && result.startsWith("udp://"))
				{
					Log.e(TAG,result);
					app.lastServer = result;
					SharedPreferences settingCfg = getSharedPreferences("settingConfig",Context.MODE_PRIVATE);
					Editor sp = settingCfg.edit();
					sp.putString("lastServer", app.lastServer);
					sp.commit();
					app.satMsgManager.getConnInterface().close();
					app.udpConn = new SatUdpConn(result);
					app.satMsgManager.changeConnInterface(app.udpConn);
					app.udpConn.open(mainHandler);
				}else {
					Log.e(TAG, "error server url");
				}
			}
		}
		else if (4 == requestCode) {
			resetSatList();
		}
		else if (6 == requestCode) {
			// The signal screen may have changed the transponder or antenna, so the selection is
			// forced to re-fire and the handler reference it registered is dropped.
			resetTpSelect();
			spAntenna.setSelection(app.antennaSet.lnb_type);
			app.tpSignalHandler = null;
		}
		else if (7 == requestCode) {
			Log.w(TAG, "back from setting");
			resetUI();
		}
		else if (8 == requestCode) {
			// Signal polling was paused when the channel list was opened and resumes here.
			disableGetSignal = false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Every touch is passed to the gesture detector before normal handling, which is how the
		// swipe to the signal screen is detected.
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mainActivityPause = true;
		Log.w(TAG, "onPause" );
		// Saves the satellite and transponder indexes whenever the screen leaves the foreground.
		app.saveSatTpSelect();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mainActivityPause = false;
		Log.w(TAG, "onResume" );
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.w(TAG, "onStop" );
	}
	
	
	/**
	 * Pulls the text of the image, image_md5 and url tags from the welcome XML, stores the md5 and
	 * url under welcomeMd5 and welcomeUrl, and compares the md5 with that of the local welcome
	 * file; any parse or I/O error is only logged.
	 */
	void parseWelcomeConfig(byte[] buf) {
		InputStream is = new ByteArrayInputStream(buf);
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, "utf-8");
			int type = parser.getEventType();
			String image = null, imageMd5=null, url = null;
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					if ("image".equals(parser.getName())) {
						image = parser.nextText();
					}
					else if ("image_md5".equals(parser.getName())) {
						imageMd5 = parser.nextText();
					}
					else if ("url".equals(parser.getName())) {
						url = parser.nextText();
					}
					break;
				}
				type = parser.next();
			}
			Log.w(TAG,image);
			Log.w(TAG,imageMd5);
			Log.w(TAG,url);
			SharedPreferences settingCfg = getSharedPreferences("settingConfig",Context.MODE_PRIVATE);
			Editor sp = settingCfg.edit();
			sp.putString("welcomeMd5", imageMd5);
			sp.putString("welcomeUrl",url);
			sp.commit();
			// download the welcome image only when the local copy differs
			if (Arrays.equals(CryptoUtils.hexStrToBytes(imageMd5), getWelcomeMd5())) {
			}
			else {
				HttpDownload hd = new HttpDownload(5, image, Environment.getExternalStorageDirectory(), "welcome", app.stbSN, false, mainHandler);
				hd.start();
			}
		} catch (Exception e) {
			Log.e(TAG,"parse welcome xml err");
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the MD5 of the whole local welcome file, or null if reading fails, for example when
	 * the file does not exist yet, so the comparison with the server value fails and a download
	 * starts.
	 */
	byte[] getWelcomeMd5()	{
		byte[] md5 = null;
		File file;
		try {
			file = new File(Environment.getExternalStorageDirectory(), "welcome");
			FileInputStream fis = new FileInputStream(file);
			// available() gives the full remaining size for a local file, so one read fills the
			// buffer.
			byte[] buf = new byte[fis.available()];
			fis.read(buf);
			fis.close();
			
			md5 = CryptoUtils.getMD5(buf);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return md5;
	}
	
	/**
	 * Applies the per-receiver key from the local cache when one is stored and goes straight to
	 * the version check; otherwise downloads it, and the download result (arg1 2) sets the key and
	 * sends the same version request. The return value is always 0.
	 */
	private int checkSecretKey(byte[] sn) {
		byte[] key = app.getSnKey(sn);
		if (key != null) { 
			app.crypto.setSaltMAC(key);
			SatMsgManager.SatMsg test_cmd = new SatMsgManager.SatMsg(SatMsgManager.SatMsg.MSG_GET_VERSION);
			app.satMsgManager.postMsg(0, test_cmd);
			Log.w(TAG,"find key in file");
		}
		else {
			HttpDownload hd = new HttpDownload(2, "https://api.vendor.example/challenge?loc=", getFilesDir(), "sn", app.stbSN, true, mainHandler);
			hd.start();
		}
		
		return 0;
	}
	
	/**
	 * Downloads a satellite database update; its result arrives at mainHandler as what 2, arg1 3.
	 */
	private void requestDdb() {
		HttpDownload hd = new HttpDownload(3, "http://api.vendor.example/ddb?loc=", Environment.getExternalStorageDirectory(), "ddb", app.stbSN, true, mainHandler);
		hd.start();
	}
	
	/**
	 * Asks for the welcome-screen config; its result arrives as what 2, arg1 4 and goes to
	 * parseWelcomeConfig.
	 */
	private void requestWelcomeConfig() {
		HttpDownload hd = new HttpDownload(4, "http://api.vendor.example/welcome?loc=",
				Environment.getExternalStorageDirectory(), "welcome.xml", app.stbSN,
				true, mainHandler);
		hd.start();
	}
	
	/**
	 * Sets the connect icon from the link state: network and handshake done, Bluetooth connected,
	 * connecting, or idle. While connecting, each rebuild of the menu flips iconFlag, so repeated
	 * invalidatePanelMenu calls make the icon alternate.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem item = menu.findItem(R.id.action_connect);
		if (app.netConnected && app.clientHandshaked)
			item.setIcon(R.drawable.ic_net_connected);
		else if (app.btConnected) {
			item.setIcon(R.drawable.ic_bluetoothconnected);
		}
		else if (app.btConnecting) {
			iconFlag++;
			if (iconFlag % 2 == 0)
				item.setIcon(R.drawable.ic_bluetoothunconnected);
			else
				item.setIcon(R.drawable.ic_bluetoothconnected);
		}
		else {
			item.setIcon(R.drawable.ic_bluetoothunconnected);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean ret = true;
		if (id == android.R.id.home) {
            finish();
		}
		else if (id == R.id.action_settings) {
		}
		else if (id == R.id.action_connect) {
			// With a network link the button disconnects; otherwise it starts a Bluetooth
			// connection.
			if (app.netConnected) {
				app.satMsgManager.getConnInterface().close();
			}
			else {
				app.switchBluetooth();
			}
		}
		else if (id == R.id.action_qr) {
			Intent openCameraIntent = new Intent(getApplicationContext(), CaptureActivity.class);
            startActivityForResult(openCameraIntent, 1);
		}
		else if (id == R.id.action_antenna_setting)
		{
			Intent intent =new Intent(getApplicationContext(),AntennaActivity.class);
			startActivityForResult(intent,0);
		}
		else if (id == R.id.action_sat_edit)
		{
			Intent intent =new Intent(getApplicationContext(),SatListActivity.class);
			startActivityForResult(intent,4);
		}
		else if (id == R.id.action_tp_search) {
	        // The channel search needs a locked signal; signal polling stops while the channel
	        // list is open so its replies don't mix with the channel-list traffic, and it resumes
	        // on request code 8.
	        if (!mainSignalbar.getLock()) {
	        	Toast.makeText(this, R.string.strTpUnlock, Toast.LENGTH_SHORT).show();
	        }
	        else {
	        	disableGetSignal = true;
	        	Intent intent =new Intent(getApplicationContext(),PopChannelsActivity.class);
				startActivityForResult(intent, 8);
	        }
		}
		else if (id == R.id.asItemAbout) {
			Intent intent =new Intent(getApplicationContext(),AboutActivity.class);
			startActivity(intent);
    	}
		else if (id == R.id.asItemHelp) {
    		Toast.makeText(this, item.getTitle(), Toast.LENGTH_SHORT).show();
    	}
		else if (id == R.id.asItemTips) {
    		Intent intent =new Intent(getApplicationContext(),TipsActivity.class);
   		 	startActivity(intent);
    	}
		else if (id == R.id.asItemSetting)
		{
			Intent intent =new Intent(getApplicationContext(),SettingsActivity.class);
			startActivityForResult(intent,7);
			ret = super.onOptionsItemSelected(item);
		}
		else
		{
            ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	/**
	 * Runs on the main thread and handles every event from connections and downloads: what 0
	 * network link state, 1 Bluetooth link state, 2 download finished, 3 receiver reply, 5 beep
	 * on/off, 6 link reset, 7 menu refresh; any other value is shown as a connection failure.
	 */
	Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// On connect, old keys and queued messages are discarded and MSG_CLIENT_RESET
				// starts a new handshake.
				if (msg.arg1 == 1) {
					app.netConnected = true;
					app.crypto.clearSecret();
					app.crypto.clearSaltMac();
					app.satMsgManager.clearMsgList();
					SatMsgManager.SatMsg cmd = new SatMsgManager.SatMsg(SatMsgManager.SatMsg.MSG_CLIENT_RESET);
					app.satMsgManager.postMsg(0, cmd);
				}
				else {
					// The disconnect toast appears only if a handshake had finished; the signal
					// display is cleared and the beep restarts at the normal (unlocked) rate.
					if (app.clientHandshaked)
						Toast.makeText(getApplicationContext(), "Disconnected", Toast.LENGTH_SHORT).show();
					app.netConnected = false;
					app.clientHandshaked = false;
					mainSignalbar.setSignal(0, 0, 0);
					txtStrength.setText("-%");
					txtQuality.setText("-%");
					if (app.beepEnable == 1 && app.appRunning) {
						soundPool.stop(soundStremId);
						soundStremId = soundPool.play(1, 1, 1, 10, -1, 1);
					}
				}
				getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
				// The transponder signal screen, when open, registers tpSignalHandler and gets
				// what 7 so it can refresh its own link display.
				if (app.tpSignalHandler != null) {
					Message handlerMsg = new Message();
					handlerMsg.what = 7;
					app.tpSignalHandler.sendMessage(handlerMsg);
				}
				break;
			case 1:
				Log.w(TAG, "MSG_BLUETOOTH_STATUS_CHANGE arg1 " + msg.arg1 );
				app.btConnecting = false;
				if (msg.arg1 == 1) {
					// Only the first connected report starts a handshake, and only when none has
					// finished; repeated reports are just logged.
					if (!app.btConnected) {
						app.btConnected = true;
						if (!app.clientHandshaked) {
							app.crypto.clearSecret();
							app.crypto.clearSaltMac();
							app.satMsgManager.clearMsgList();
							SatMsgManager.SatMsg cmd = new SatMsgManager.SatMsg(SatMsgManager.SatMsg.MSG_CLIENT_RESET);
							app.satMsgManager.postMsg(0, cmd);
							Log.w(TAG, "to reset");
						}
					}
					else {
						Log.e(TAG,"bt already connected");
					}
				}
				else {
					app.clientHandshaked = false;
					app.btConnected = false;
					mainSignalbar.setSignal(0, 0, 0);
					txtStrength.setText("-%");
					txtQuality.setText("-%");
					if (app.beepEnable == 1 && app.appRunning) {
						soundPool.stop(soundStremId);
						soundStremId = soundPool.play(1, 1, 1, 10, -1, 1);
					}
					// Set so that the next connecting state begins the icon alternation from a
					// known phase.
					iconFlag = 1;
				}
				getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
				if (app.tpSignalHandler != null) {
					Message handlerMsg = new Message();
					handlerMsg.what = 7;
					app.tpSignalHandler.sendMessage(handlerMsg);
				}
				break;
			case 2:
				// arg1 values 2 to 5 match the ids passed to HttpDownload in this class, and arg2
				// == 0 marks success; arg1 0 shows the install notification for a downloaded file.
				switch (msg.arg1) {
				case 0:
					noticeUserInstallAPK((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE), (File)msg.obj);
					break;
				case 2:
					if (msg.arg2 == 0) {
						byte[] t = HttpDownload.getBytesFromFile((File)msg.obj);
						Log.w(TAG, "key received");
			 			// The downloaded key is cached for this serial, so checkSecretKey will
			 			// find it on the next connection without downloading it again.
			 			app.setSnKey(app.stbSN, t);
						app.crypto.setSaltMAC(t);
						SatMsgManager.SatMsg test_cmd = new SatMsgManager.SatMsg(SatMsgManager.SatMsg.MSG_GET_VERSION);
						app.satMsgManager.postMsg(0, test_cmd);
					}
					break;
				case 3:
					if (msg.arg2 == 0) {
						// The new database is written, reloaded into a fresh list, merged with the
						// current list and saved; then the spinners are rebuilt while keeping the
						// transponder index.
						byte[] buf = HttpDownload.getBytesFromFile((File)msg.obj);
						Log.w(TAG,new String(buf));
						app.saveBytesToFile(buf);
						List<SatInfo> listNew = new ArrayList<SatInfo>();
						app.SatListLoad(listNew);
						app.SatListMerge(listNew, app.satListData);
						app.SatListSave(listNew);
						keepTpidx = true;
						resetSatList();
					}
					break;
				case 4:
					if (msg.arg2 == 0) {
						byte[] xml = HttpDownload.getBytesFromFile((File)msg.obj);
						Log.w(TAG,"welcome:" + new String(xml));
						parseWelcomeConfig(xml);
					}
					break;
				case 5:
					if (msg.arg2 == 0) {
						
					}
					else {
						
					}
					break;
				default:
					break;
				}
				break;
			// Receiver replies drive the handshake in this order: MSG_CLIENT_RESET reply, then
			// MSG_SEND_DH_PUBLIC reply, then MSG_GET_VERSION reply, after which the client is
			// marked handshaked.
			case 3: {
				SatMsgManager.SatMsg cmd = (SatMsgManager.SatMsg)msg.obj;
				SatMsgManager.SatMsg new_cmd;
				switch (cmd.cmd) {
				case SatMsgManager.SatMsg.MSG_CLIENT_RESET:
					// An empty reset reply means the receiver sent nothing usable, so keys and
					// queue are cleared and the reset is sent again.
					if (cmd.len == 0) {
						Log.w(TAG, "client reset get null,reset again");
						app.crypto.clearSecret();
						app.crypto.clearSaltMac();
						app.satMsgManager.clearMsgList();
						SatMsgManager.SatMsg cmd_reset = new SatMsgManager.SatMsg(SatMsgManager.SatMsg.MSG_CLIENT_RESET);
						app.satMsgManager.postMsg(0, cmd_reset);
						break;
					}
					// The reply holds the receiver's 128-byte key value starting at byte 8; it
					// goes to getSecretKey, the local public key goes back as MSG_SEND_DH_PUBLIC,
					// and the same reply supplies the receiver serial.
					byte[] buf = new byte[128];
					System.arraycopy(cmd.data, 8, buf, 0, 128);
					app.crypto.getSecretKey(buf);
					buf = app.crypto.getPublicKey();
					new_cmd = new SatMsgManager.SatMsg(SatMsgManager.SatMsg.MSG_SEND_DH_PUBLIC, buf);
					new_cmd.read = true;
					new_cmd.resend = false;
					app.satMsgManager.postMsg(0, new_cmd);
					app.setStbSN(cmd.data);
					break;
				case SatMsgManager.SatMsg.MSG_SEND_DH_PUBLIC:
					Log.e(TAG, "update Secret key");
					app.crypto.updateSecretKey();
					// The serial is kept as a hex string and turned back into bytes to look up or
					// download the matching key.
					checkSecretKey(CryptoUtils.hexStrToBytes(app.stbSN));
					break;
				case SatMsgManager.SatMsg.MSG_GET_VERSION:
					Log.w(TAG, "version  " + SatBleConn.bytesToHexString(cmd.data));
					app.clientHandshaked = true;
					getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
					// The version text must contain api: followed by four digits; for example,
					// ...api:0102... gives apiStr 0102 and apiVersion 102.
					app.stbVersion = new String(cmd.data);
					int apiOffset = app.stbVersion.indexOf("api:");
					String apiStr = app.stbVersion.substring(apiOffset + 4, apiOffset + 8);
					app.apiVersion = Integer.parseInt(apiStr);
					Log.w(TAG, "api:" + app.apiVersion);
				    cmd = new SatMsgManager.SatMsg(SatMsgManager.SatMsg.MSG_GET_ANTENNA);
				    app.satMsgManager.postMsg(0, cmd);
					// Now that the link is usable, the current transponder is re-sent so the
					// receiver tunes to it.
					resetTpSelect();
					Toast.makeText(getApplicationContext(), "Connected", Toast.LENGTH_SHORT).show();
					break;
				case SatMsgManager.SatMsg.MSG_GET_PROG_LIST:
					updateChannelList(cmd);
					break;
				case SatMsgManager.SatMsg.MSG_GET_ANTENNA:
				    updateAntennaConfig(cmd);
					break;
				case SatMsgManager.SatMsg.MSG_GET_SIGNAL_VALUE:
					// A signal reply is three bytes: strength percent, quality percent and a lock
					// flag that is 1 when locked.
					if (cmd.len != 3) {
						Log.w(TAG,"MSG_GET_SIGNAL_VALUE length error " + cmd.len);
						break;
					}
				    // The beep restarts only when the lock state changes: rate 1.5 when locked, 1
				    // when not.
				    if (app.beepEnable == 1 && 
					    mainSignalbar.getLock() != (cmd.data[2] == 1)) {
						soundPool.stop(soundStremId);
						if (cmd.data[2] == 1)
							soundStremId = soundPool.play(1, 1, 1, 10, -1, 1.5f);
						else
							soundStremId = soundPool.play(1, 1, 1, 10, -1, 1);
				    }
					// Only the first locked reply after a tune queues a lock report, because the
					// flag is cleared here and set again only by a new transponder selection.
					if (sendLockTpEnable && cmd.data[2] == 1) {
						sendLockTpEnable = false;
						Log.w(TAG, "postLockTpInfo");
						postLockTpInfo();
					}
					mainSignalbar.setSignal(cmd.data[0], cmd.data[1], cmd.data[2]);
					txtStrength.setText(cmd.data[0] + "%");
					txtQuality.setText(cmd.data[1] + "%");
					// A message with what 0 carrying the reply is forwarded so the signal screen
					// can show the same values.
					if (app.tpSignalHandler != null) {
						Message handlerMsg = new Message();
						handlerMsg.obj = cmd;
						app.tpSignalHandler.sendMessage(handlerMsg);
					}
					break;
				default:
					break;
				}
				break;
			}
			case 5:
				if (msg.arg1 == 0) {
					beepDeinit();
				}
				else {
					beepInit();
				}
				break;
			case 6: {
				Log.e(TAG,"conn resset");
				app.crypto.clearSecret();
				app.crypto.clearSaltMac();
				app.satMsgManager.clearMsgList();
				SatMsgManager.SatMsg cmd = new SatMsgManager.SatMsg(SatMsgManager.SatMsg.MSG_CLIENT_RESET);
				app.satMsgManager.postMsg(0, cmd);
				break;
			}
			case 7:
				getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
				if (app.tpSignalHandler != null) {
					Message handlerMsg = new Message();
					handlerMsg.what = 7;
					app.tpSignalHandler.sendMessage(handlerMsg);
				}
				break;
			default:
				Log.e(TAG,"ConnFailed " + msg.what);
				Toast.makeText(getApplicationContext(),R.string.strBtConnFailed, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * Every 1000 ms after a 1000 ms delay, posts MSG_GET_SIGNAL_VALUE with resend off, but only
	 * after the handshake and while polling is not paused; replies come back through mainHandler
	 * what 3.
	 */
	private void startUpdateSignal() {
		try {
		    getSignalTimer = new Timer();
		    getSignalTask = new TimerTask() {
		    	@Override
				public void run()
		    	{
		    		if (app.clientHandshaked && !disableGetSignal) {
		    			SatMsgManager.SatMsg msg = new SatMsgManager.SatMsg(SatMsgManager.SatMsg.MSG_GET_SIGNAL_VALUE);
		    			msg.resend = false;
		    			idcnt++;
		    			Log.e(TAG,"id " +idcnt);
		    			app.satMsgManager.postMsg(0, msg);
		    		}
		    	}
		    };
		    getSignalTimer.schedule(getSignalTask, 1000,1000); 
		} 
	    catch (IllegalStateException e) {
			Log.e(TAG,"timer error");
		}
	}
	
    private void stopUpdateSignal() {
		Log.e(TAG,"stopUpdateSignal");
		getSignalTimer.cancel();
		getSignalTask.cancel();
	}
    
    static int iconFlag = 0;
    /**
     * Handles one MSG_GET_PROG_LIST reply. An empty reply ends the list and tells
     * popChannelHandler with what 0. Otherwise byte 1 is the name length and the name follows from
     * byte 2; the name is added to app.popTvList.
     */
    private void updateChannelList(SatMsgManager.SatMsg cmd) {
		if (cmd.len == 0) {
			Log.e(TAG,"get prog list finish");
			Message handlerMsg = new Message();
			handlerMsg.what = 0;
			app.popChannelHandler.sendMessage(handlerMsg);
		}
		else {
			// The length byte must fit in the received data; for example, with 10 bytes of data,
			// byte 1 may be at most 8.
			if (cmd.data == null || cmd.data.length < 2 || cmd.data[1] < 0 || cmd.data[1] > cmd.data.length - 2) {
				Log.w(TAG,"MSG_GET_PROG_LIST length error " + cmd.len);
				return;
			}
			byte[] name = new byte[cmd.data[1]];
			Arrays.fill(name, (byte)0);
			System.arraycopy(cmd.data, 2, name, 0, cmd.data[1]);
			String s = new String(name);
			Log.w(TAG,s);
			Map<String, String> map=new HashMap<String, String>();
			map.put("name", s);
			app.popTvList.add(map);
			app.popTvListSa.notifyDataSetChanged();
			// Asks for the next name by index, equal to the number of names held; after three
			// names the request carries 3. The request is only sent while this screen is paused.
			if (mainActivityPause) {
				SatMsgManager.SatMsg m = new SatMsgManager.SatMsg(SatMsgManager.SatMsg.MSG_GET_PROG_LIST);
				m.data = new byte[1];
				m.len = 1;
				m.data[0] = (byte)app.popTvList.size();
				m.read = true;
				app.satMsgManager.postMsg(0, m);
			}
		}
	}
    
    /**
     * Reads the receiver's antenna reply: bytes 0 to 1 and 2 to 3 are the two LNB frequencies in
     * big-endian order, byte 4 the 22k setting and byte 5 the DiSEqC port; the LNB pair is mapped
     * to a type that selects the antenna spinner entry.
     */
    private void updateAntennaConfig(SatMsgManager.SatMsg cmd) {
		if (cmd.len == 0) {
			Log.e(TAG,"get antenna config error");
		}
		else {
			Log.w(TAG,CryptoUtils.bytes2String(cmd.data));
			Log.w(TAG,"lnb1 " + ((cmd.data[0]<<8) & 0xff00 | cmd.data[1]& 0x00ff));
			Log.w(TAG,"lnb2 " + ((cmd.data[2]<<8) & 0xff00 | cmd.data[3]&0x00ff));
			Log.w(TAG,"22k " + cmd.data[4]);
			Log.w(TAG,"diseqc " + cmd.data[5]);
			app.antennaSet.diseqc_port = cmd.data[5];
			app.antennaSet.k22 = cmd.data[4];
			Lnb lnb = new Lnb();
			// Masking with 0xff stops sign extension of the low byte; for example, bytes 0x24 and
			// 0x9F give 0x249F = 9375, not a negative number.
			lnb.lnb1 = ((cmd.data[0]<<8) & 0xff00 | cmd.data[1]& 0x00ff);
			lnb.lnb2 = ((cmd.data[2]<<8) & 0xff00 | cmd.data[3]&0x00ff);
			lnb.lnb2type();
			app.antennaSet.lnb_type = lnb.type;
			spAntenna.setSelection(app.antennaSet.lnb_type);
		}
	}
    
    /**
     * Posts a notification that opens the downloaded file with the package installer when tapped;
     * it uses id 0, so a newer notice replaces an older one.
     */
    public void noticeUserInstallAPK(NotificationManager nm, File file) {
    	Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext());
    	Intent noticeIntent = new Intent();
    	noticeIntent.setAction(Intent.ACTION_VIEW);
    	noticeIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
    	noticeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	PendingIntent pi = PendingIntent.getActivity(this,1,noticeIntent, 134217744);
    	notificationBuilder.setContentTitle("update")
    	.setContentIntent(pi)
    	.setTicker(getResources().getString(R.string.strFindNewVersion))
    	.setWhen(System.currentTimeMillis())
    	.setAutoCancel(true)
    	.setOngoing(false)
    	.setDefaults(Notification.DEFAULT_VIBRATE)
    	.setSmallIcon(R.drawable.ic_launcher);
    	nm.notify(0,notificationBuilder.build());
 	}
    
    /**
     * Turns each transponder of the satellite into one "frq/pol/sym" row; the caller must notify
     * tpListSa afterwards.
     */
    private void TpList2Adapter(SatInfo sat) {
    	tpListMap.clear();
    	Iterator<TpInfo> iter = sat.tpListData.iterator();
		while (iter.hasNext()) {
    		TpInfo ti = iter.next();
    		Map<String, String> TpMap=new HashMap<String, String>();
        	TpMap.put("tp", ti.getFrq() + "/" + ti.getPol() + "/" + ti.getSym());
        	tpListMap.add(TpMap);
    	}
    }
      
    /**
     * Releases any earlier pool, then loads the beep; looping playback starts in the load
     * callback, at rate 1.5 if the signal is already locked and 1 if not, and a loop value of -1
     * repeats it until stopped.
     */
    private void beepInit() {
    	if (soundPool != null)
    		soundPool.release();
    	soundPool = new SoundPool(10,
    			AudioManager.STREAM_SYSTEM, 5);
    	soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
    		@Override
    		public void onLoadComplete(SoundPool soundPool, int sampleId,
    				int status) {
    			soundPool.setLoop(soundStremId, -1);

    			if (mainSignalbar.getLock()) {
    				soundStremId = soundPool.play(1,1, 1, 10, -1, 1.5f);
    			}
    			else {
    				soundStremId = soundPool.play(1,1, 1, 10, -1, 1);
    			}
    		}
    	});
    	soundPool.load(this, R.raw.beep2, 1);
    }

    /**
     * Stops and unloads the beep only when a stream is playing, then marks it stopped with -1 so
     * later calls do nothing.
     */
    private void beepDeinit() {
        if (soundStremId != -1)
        {
        	soundPool.stop(soundStremId);
        	soundPool.unload(1);
            soundStremId = -1;
        }
    }

    /**
     * Maps an angle into [0, 360) for any input of -720 or more; for example, -30 gives 690 % 360
     * = 330.
     */
    private float normalizeDegree(float degree) {
		return (degree + 720) % 360;
	}
    
    /**
     * TYPE_ORIENTATION reports azimuth in degrees as the first value, which sensorListener stores
     * as the compass target.
     */
    private void sensorInit() {
		accInter = new AccelerateInterpolator(); 
		sensorManager = (SensorManager) this
		    .getSystemService(Service.SENSOR_SERVICE);
		orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		sensorManager.registerListener(sensorListener, orientationSensor,
		    SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void sensorDeinit() {
		sensorManager.unregisterListener(sensorListener, orientationSensor);
    }
    
    /**
     * Only when GPS is enabled is a listener registered, on the best enabled provider, with no
     * minimum time and a 1 m minimum distance; otherwise only a toast is shown.
     */
    private void locationInit() {
    	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	 if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
    		 Toast.makeText(MainActivity.this,R.string.strEnableGPS, Toast.LENGTH_SHORT).show();
         }
    	 else {
	         Criteria criteria = new Criteria();
	     	 String bestProvider = locationManager.getBestProvider(criteria, true);
	     	 locationListener = new SatFinderLocationListener();
	         locationManager.requestLocationUpdates(bestProvider, 0, 1, locationListener);
    	 }
    }
    
    private void locationDeinit() {
    	if (locationListener != null)
    		locationManager.removeUpdates(locationListener);
    }
    
    /**
     * Shows latitude and longitude with hemisphere letters and at least one and up to three
     * decimals, and passes them to the compass; for example, -0.1278 shows as 0.128 W. A value of
     * exactly 0 gets S or W.
     */
    private void LocationUpdateUI(double lat, double lon) {
    	String strLat, strLon;
    	DecimalFormat df = new DecimalFormat("###0.0##"); 
		if (lat <= 0) {
			strLat = df.format(-lat) + " S";
		}
		else {
			strLat = df.format(lat) + " N";
		}
		
		if (lon <= 0) {
			strLon = df.format(-lon) + " W";
		}
		else {
			strLon = df.format(lon) + " E";
		}
		
    	txtLocation.setText(strLat + " " + strLon);
    	mainCompass.setLocation(lon, lat);
    }
    
    /**
     * Every 10 ms, moves currentDegree toward degree by a fraction of the remaining angle and
     * redraws the needle.
     */
    public void CompassViewUpdaterInit() {
		try {
		    compassTimer = new Timer();
		    TimerTask task = new TimerTask() {
		    	@Override
				public void run()
		    	{
		    		float fdistance = 0;
		    		float to = degree;
					// take the shorter way around the circle
					if (to - currentDegree > 180) {
					    to -= 360;
					}
					else if (to - currentDegree < -180) {
					    to += 360;
					}
					// Example: degree 10 and currentDegree 350 give 10 - 350 = -340, so to becomes
					// 370 and distance is 20 instead of -340.
					float distance = to - currentDegree;
					
					int timer = 0;
					if ((Math.abs(distance) > 1.0f))
					    timer = 1;
					else
					    timer = 0;

					if (timer == 1) {
					    if (distance > 0)
							fdistance = 1.0f;
					    else
							fdistance = -1.0f;
					} else {
					    fdistance = distance;
					}

					// AccelerateInterpolator with its default factor returns t squared, so the
					// step is 0.16 of the gap when the gap is over 1 degree and 0.09 otherwise;
					// from 350 toward 370 the needle moves to 353.2.
					currentDegree = normalizeDegree(currentDegree
					    + accInter.getInterpolation(Math.abs(fdistance) > 1 ? 0.4f
					        : 0.3f)
					    * (to - currentDegree));

					mainCompass.setNavPos(currentDegree);
		    	}
		    };
		    compassTimer.schedule(task, 100, 10); 
		}
		catch (IllegalStateException e) {
			Log.e(TAG,"timer error");
		}
	}
    
    /**
     * If the reflection fails, only a stack trace is printed, and selecting the same index again
     * may not send the tune command.
     */
    private void resetTpSelect() {
		try {
			// clear the remembered selection so setSelection fires the listener again
			Field field = AdapterView.class.getDeclaredField("mOldSelectedPosition");
			field.setAccessible(true);
			field.setInt(spTpList, -1);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		spTpList.setSelection(app.tpIdx);
    }
    
    /**
     * Rebuilds the satellite rows after the list changed and forces both spinners to report their
     * selection again, so the transponder list and tune command follow the reloaded data.
     */
    private void resetSatList() {
    	app.SatList2Adapter(satListMap);	
		satListSa.notifyDataSetChanged();
    	try {
			Field field = AdapterView.class.getDeclaredField("mOldSelectedPosition");
			field.setAccessible(true);
			field.setInt(spSatList, -1);
			field.setInt(spTpList, -1);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		spSatList.setSelection(app.satIdx);
    }
    
    
    /**
     * Sends MSG_PRINTF_ENABLE with the single data byte 1 to the receiver.
     */
    private void stbPrintEnable() {
    	byte[] data = {1};
		SatMsgManager.SatMsg msg = new SatMsgManager.SatMsg(SatMsgManager.SatMsg.MSG_PRINTF_ENABLE,data);
		app.satMsgManager.postMsg(0, msg);
    }
    
    /**
     * Set while the channel list screen is open and cleared on its result, so the polling timer
     * skips its request.
     */
    boolean disableGetSignal = false;
    /**
     * Set by each transponder selection sent to a handshaked receiver and cleared by the first
     * locked signal reply, which then queues a lock report.
     */
    boolean sendLockTpEnable = false;
    int idcnt = 0;
	/**
	 * Handles selections from both spinners, told apart by view id: a satellite choice refills and
	 * reselects the transponder list and moves the compass target; a transponder choice tunes the
	 * receiver.
	 */
	class SpinnerSelectedListener implements OnItemSelectedListener {
    	@Override
    	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    	 	Log.w(TAG,"position=" + position + " id=" + id +"view id "+ parent.getId());
    	 	if (parent.getId() == R.id.idSpMainSatList) {
	    		TpList2Adapter(app.satListData.get(position));
	    		tpListSa.notifyDataSetChanged();
		    	app.satIdx = position;
	    		// The first callback after setup keeps the saved index and clears the flag; later
	    		// satellite changes start again at the first transponder.
	    		if (!keepTpidx)
	    			app.tpIdx = 0;
	    		else
	    			keepTpidx = false;
	    		// Clearing the remembered position makes the following setSelection call back even
	    		// when the index is unchanged, so the new satellite's transponder is always sent.
	    		try {
	    			Field field = AdapterView.class.getDeclaredField("mOldSelectedPosition");
    				field.setAccessible(true);
	    			field.setInt(spTpList, -1);
	    		} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
		    	spTpList.setSelection(app.tpIdx);
		    	SatInfo sat = app.satListData.get(position);
		    	// Longitudes with direction 0 are passed as positive and the others as negative.
		    	mainCompass.setSatPosition(sat.direction == 0 ? sat.longitude : -sat.longitude);
	    	}
    	 	else if (parent.getId() == R.id.idSpMainTpList) {
    	 		Log.w(TAG,"spTpList");
	 			app.tpIdx = position;
	 			SatInfo sat = app.satListData.get(app.satIdx);
	 			// Stops without tuning when the index is past the end of this satellite's list,
	 			// which can happen right after a satellite change.
	 			if (sat.tpListData.size() <= app.tpIdx) {
	 				return;
	 			}
	        	TpInfo tp = sat.tpListData.get(position);
	        	// Five bytes: frequency and symbol rate in big-endian order, then polarisation;
	        	// for example, 11747 becomes 0x2D 0xE3 and 27500 becomes 0x6B 0x6C.
	        	byte[] data = {(byte) ((tp.frq>>8) & 0xff), (byte) ((tp.frq) & 0xff), (byte) ((tp.sym>>8) & 0xff), (byte) ((tp.sym) & 0xff), (byte) tp.pol };
				// Polarisation values 2 and 3 are sent as 0 and 1; other values go unchanged.
				if (data[4] == 2 || data[4] == 3) {
					data[4] = (byte)(data[4] - 2);
				}
	        	SatMsgManager.SatMsg msg = new SatMsgManager.SatMsg(SatMsgManager.SatMsg.MSG_TP_SET,data);
	        	msg.read = false;
	        	mainSignalbar.setSignal(0, 0, 0);
	        	// The command is posted only after the handshake; otherwise the readouts show
	        	// dashes and nothing is sent.
	        	if (app.clientHandshaked) {
					txtStrength.setText("0%");
					txtQuality.setText("0%");
					sendLockTpEnable = true;
					app.satMsgManager.postMsg(0, msg);
				}
	        	else {
					txtStrength.setText("-%");
					txtQuality.setText("-%");
				}
    	 	}
    	} 
    	@Override
    	public void onNothingSelected(AdapterView<?> parent) {
    	}
	}
    
    /**
     * One lock report; each field's width matches its slot in the UDP packet built by
     * sendLockTpInfo.
     */
    class LockTpInfo {
    	public short lnb1;
    	public short lnb2;
    	public short longitude;
    	public byte dir;
    	public byte k22;
    	public byte pol;
    	public short frq;
    	public short sym;
    }

    /**
     * Queue shared by the main thread, which adds to it, and the sender thread, which removes from
     * it; all access goes through a lock on the list itself.
     */
    private List<LockTpInfo> lockTpInfoList = new ArrayList<LockTpInfo>();  
    /**
     * Builds a 30-byte report and sends it as one UDP datagram; a socket or name lookup failure
     * drops the report, and send errors are only logged.
     */
    private void sendLockTpInfo(LockTpInfo info) {
		DatagramSocket socket = null;
		final String UDP_SERVER = "api.vendor.example";
		int port = 43708;
		InetAddress serverAddress = null;
		try {
			socket = new DatagramSocket();
			serverAddress = InetAddress.getByName(UDP_SERVER);
			socket.setSoTimeout(2);
		} catch (SocketException e) {
			e.printStackTrace();
			if (socket != null)
				socket.close();
			return;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			socket.close();
			return;
		}
		// Layout: bytes 0 to 8 a fixed ASCII tag, 9 to 16 the first eight bytes of the serial,
		// then lnb1, lnb2 and longitude as big-endian shorts, then direction, 22k and polarisation
		// bytes, then frequency and symbol rate as big-endian shorts.
		byte[] tmp = new byte[30];
		tmp[0] = 'd';
		tmp[1] = 'v';
		tmp[2] = 'b';
		tmp[3] = 'f';
		tmp[4] = 'i';
		tmp[5] = 'n';
		tmp[6] = 'd';
		tmp[7] = 'e';
		tmp[8] = 'r';
		System.arraycopy(CryptoUtils.hexStrToBytes(app.stbSN), 0, tmp, 9, 8);
		tmp[17] = (byte) (info.lnb1 >> 8);
		tmp[18] = (byte) (info.lnb1 & 0xff);
		tmp[19] = (byte) (info.lnb2 >> 8);
		tmp[20] = (byte) (info.lnb2 & 0xff);
		tmp[21] = (byte) (info.longitude >> 8);
		tmp[22] = (byte) (info.longitude & 0xff);
		tmp[23] = info.dir;
		tmp[24] = info.k22;
		tmp[25] = info.pol;
		tmp[26] = (byte) (info.frq >> 8);
		tmp[27] = (byte) (info.frq & 0xff);
		tmp[28] = (byte) (info.sym >> 8);
		tmp[29] = (byte) (info.sym & 0xff);
		// scramble the packet with the server name bytes
		byte[] key = UDP_SERVER.getBytes();
		// Byte i is XORed with key byte i % key.length, so the key repeats across the 30 bytes.
		for (int i = 0; i < tmp.length; i++) {
			tmp[i] ^= key[i % key.length];
		}
		DatagramPacket p = new DatagramPacket(tmp,tmp.length,serverAddress,port);
		try {
			socket.send(p);
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket.close();
    }
    
    /**
     * Collects the current LNB pair, 22k, satellite position and transponder and queues them for
     * the sender thread, so no network I/O runs on the main thread. Longitude is scaled by ten and
     * cut to a short; the polarisation is queued without the 2/3 mapping used for tuning.
     */
    private void postLockTpInfo() {
		LockTpInfo info = new LockTpInfo();
		Lnb lnb = new Lnb();
		lnb.type = app.antennaSet.lnb_type;
		lnb.type2lnb();
		info.lnb1 = (short) lnb.lnb1;
		info.lnb2 = (short) lnb.lnb2;
		info.k22 = (byte) app.antennaSet.k22;
		SatInfo sat = app.satListData.get(app.satIdx);
		info.longitude = (short) (sat.longitude * 10);
		info.dir = (byte) sat.direction;
		TpInfo tp = sat.tpListData.get(app.tpIdx);
		info.frq = (short) tp.frq;
		info.sym = (short) tp.sym;
		info.pol = (byte) tp.pol;
		synchronized(lockTpInfoList) {
			lockTpInfoList.add(info);
		}
    }
    
    
    /**
     * Takes one queued report at a time and sends it, sleeping 50 ms when the queue is empty; the
     * loop ends when onDestroy clears app.appRunning.
     */
    private void sendLockTaskInit() {
    	new Thread(new Runnable(){
			@Override
			public void run() {
				while (app.appRunning) {
					LockTpInfo info = null;
					synchronized(lockTpInfoList) {
						// Only the removal is done under the lock; the send happens outside it, so
						// postLockTpInfo never waits on the network.
						if (lockTpInfoList.size() > 0)
							info =  lockTpInfoList.remove(0);
					}
					if (info != null) {
						sendLockTpInfo(info);
					}
					else {
						CryptoUtils.SleepMs(50);
					}
				}
			}
    	}).start();
    }
    
    SensorEventListener sensorListener = new SensorEventListener() {  
        @Override  
        public void onAccuracyChanged(Sensor sensor, int accuracy) {  
        	
        }  
        
        @Override  
        public void onSensorChanged(SensorEvent event) {  
            
    		float direction = event.values[0];
    		// Rounded to whole degrees, shown at once, and used as the target that the compass
    		// timer animates toward.
    		degree = Math.round(normalizeDegree(direction));
    		
    		txtAzimuth.setText(degree + "°");
        }  
    };  

    /**
     * Takes a single fix: the first location updates the display and compass and then stops
     * updates, so another reading needs the location button.
     */
    private class SatFinderLocationListener implements LocationListener {
    	   @Override
    	   public void onLocationChanged(Location location) {
    	    double latitude = location.getLatitude();
    	    double longitude = location.getLongitude();
    	    Log.w(TAG, "longitude:"+longitude+"  latitude:"+latitude);

	    	LocationUpdateUI(latitude, longitude);
	    	locationDeinit();
    	   }

    	   @Override
    	   public void onStatusChanged(String provider,int status,Bundle extras) {
    		   
    	   }

    	   @Override
    	   public void onProviderEnabled(String provider) {
    		   
    	   }

    	   @Override
    	   public void onProviderDisabled(String provider) {
    		   
    	   }
    }

}
