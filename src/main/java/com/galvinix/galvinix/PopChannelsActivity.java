/*
 * Shows the channels found by a transponder search and polls the device for them. onCreate binds
 * the shared app list to a ListView, clears it, registers popChannelHandler on the app object,
 * posts a search message and schedules a list request after 3 s. Each message 0 on the handler
 * either schedules another request 500 ms later, while the list is empty and under 10 s have
 * passed since the search, or shows the count on the OK button. A message at 9.8 s with an empty
 * list polls again, while one at 10.2 s shows the count, which may be 0.
 */
package com.galvinix.galvinix;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.Timer;
import java.util.TimerTask;

public class PopChannelsActivity extends Activity {
	private static final String TAG = "PopChannelList";
	
	Button btn = null;
	TimerTask task;
	Timer timer;
	long tickStart;
	
	Handler popChannelHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg); 
			switch (msg.what) {
			case 0: {
				Log.e(TAG, "end tick " + SystemClock.uptimeMillis());
				// keep polling for up to 10 seconds while the list is still empty
				if ((SatFinderApp.app.popTvList.size() == 0) && ((SystemClock.uptimeMillis() - tickStart) < 10000)) {
					// Cancelling ends the old Timer's thread before tryGetChannelList replaces it,
					// so timer and task always refer to the latest schedule.
					timer.cancel();
					tryGetChannelList(500);
				}
				else {
					btn.setText(String.format("%s %d", getResources().getString(R.string.strFindChannelNum), 
							SatFinderApp.app.popTvList.size()));
				}
			}
				break;
			default:
			}				
		}			
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_pop_channels);
		SatFinderApp.app.popChannelHandler = popChannelHandler;
		SatFinderApp.app.popTvListSa = new SimpleAdapter(PopChannelsActivity.this, SatFinderApp.app.popTvList,
				R.layout.item_normal, new String[] { "name" }, new int[] { android.R.id.text1 });

		ListView lv = (ListView) findViewById(R.id.tvList);
		lv.setAdapter(SatFinderApp.app.popTvListSa);

		// Cleared after the adapter is bound, so the new search starts from an empty list whose
		// size the first request reports.
		SatFinderApp.app.popTvList.clear();
		
		View.OnClickListener btnOnClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                finish();
			}
		};
		btn = (Button) findViewById(R.id.btnPopChannelOK);
		btn.setOnClickListener(btnOnClickListener);
		
		SatMsgManager.SatMsg msg = new SatMsgManager.SatMsg(SatMsgManager.SatMsg.MSG_TP_SEARCH);
		msg.read = false;
		
		SatFinderApp.app.satMsgManager.postMsg(0, msg);
		tickStart = SystemClock.uptimeMillis();
		Log.w(TAG, "tickStart " + tickStart);
		tryGetChannelList(3*1000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// timer and task were set by tryGetChannelList in onCreate, so they are the latest
		// schedule; cancelling stops a pending request from being sent after the activity closes.
		timer.cancel();
		task.cancel();
	}
	
	/**
	 * Creates a fresh Timer and a one-shot task that posts a program-list request after delay ms.
	 * The request's single data byte is the number of channels already held, cut to 8 bits, so 300
	 * becomes 44. An IllegalStateException while scheduling is only logged and no request is sent.
	 */
	void tryGetChannelList(int delay) {
		try {
			timer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                	Log.w(TAG, "current tick " + SystemClock.uptimeMillis());
            		SatMsgManager.SatMsg msg = new SatMsgManager.SatMsg(SatMsgManager.SatMsg.MSG_GET_PROG_LIST);
            		msg.data = new byte[1];
            		msg.data[0] = (byte) SatFinderApp.app.popTvList.size();
            		msg.len = 1;
            		Log.w(TAG, CryptoUtils.bytes2String(msg.data));
            		msg.read = true;
            		SatFinderApp.app.satMsgManager.postMsg(0, msg);
                }
            };

            timer.schedule(task, delay);		
		} catch (IllegalStateException e) {
			Log.e(TAG, "timer error");
		}
	}
}
