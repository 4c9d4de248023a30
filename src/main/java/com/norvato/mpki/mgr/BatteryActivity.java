/*
 * Queries a Bluetooth reader's battery level and shows it as text and an icon. onCreate broadcasts
 * an occupation query. After BLUETOOTH_STARTUP_WAITING_TIME, a Timer thread runs query, which
 * connects, sends qCmd, reads a 6-byte reply and posts the outcome to handler on the main thread.
 * If another package answers with the occupied broadcast, isSocketOccupied is set and the query is
 * skipped; this activity likewise answers other packages' queries while it holds a connection.
 * Pressing Back during a query turns the progress dialog into a cancel notice, and the activity
 * finishes once the query's result arrives.
 */
package com.norvato.mpki.mgr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvato.mpki.btconn.BluetoothConn;

import java.util.Timer;
import java.util.TimerTask;

public class BatteryActivity  extends Activity {
	private static final String TAG = "BATTERY";
	private static final boolean DBG = false;
	public static final String STR_BTADDR = "BTADDR";
	private static final int MSG_QRESULT = 0;
	private static final int MSG_USER_CANCEL = 1;
	private static final int MSG_CONN_FAILED = 2;
	private static final int MSG_LEAVE = 3;
	private static final int MSG_OTH_CONNECTED = 4;
	
	/**
	 * Static, so these flags are shared by every instance of the activity.
	 */
	private static boolean isRunning = false;
	private static boolean isCancel = false;
	private static final byte[] qCmd = { 0x59, 0x08, 0x00, 0x00 };
	
	/**
	 * Guards isSocketOccupied, which the receiver writes on the main thread and query reads on the
	 * timer thread.
	 */
	private static Object lock = new Object();
	private ProgressDialog progress;
	
	private String btAddr = "00:21:63:FB:69:00";
	TextView batteryText = null;
	ImageView batteryImage = null;
	boolean isSocketOccupied = false;
	boolean isConnected =false; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.battery);
		
		IntentFilter filter = new IntentFilter("com.cht.mpki.broadcast.BTREADER_IO_OCCUPIED");
		filter.addAction("com.cht.mpki.broadcast.BTREADER_IO_OCCUPATION");
		registerReceiver(mReceiver, filter);
    	
		Intent bIntent = new Intent("com.cht.mpki.broadcast.BTREADER_IO_OCCUPATION");
		bIntent.putExtra("PackageName", this.getApplication().getPackageName()+"."+this.getApplication().getClass());
		this.sendBroadcast(bIntent);
		// Replies to the broadcast sent above are delivered to mReceiver only after onCreate
		// returns, so resetting the flag here does not erase them.
		isSocketOccupied = false;
		
		String tmp = getIntent().getStringExtra(STR_BTADDR);
		if(tmp != null){
			btAddr = tmp;
		}
		
		init();
		batteryImage = (ImageView) findViewById(R.id.battImageView); 
		batteryText = (TextView) findViewById(R.id.batterytextView);
		showProgressBar(R.string.TTL_BATTERY_QUERY, getString(R.string.MSG_SBATTERY_QUERY) + btAddr);
		
		if(!isRunning){
			isRunning = true;
			TimerTask task = new RunCheck();
			Timer timer = new Timer();
			timer.schedule(task, BluetoothConn.BLUETOOTH_STARTUP_WAITING_TIME);
		}
	}

	private void init(){
		isCancel = false;
		isRunning = false;
	}

	private void showProgressBar(int title, String text) {
		progress = new ProgressDialog(this);
		progress.setMessage(getText(R.string.MSG_PAIRING_START));
		// Cancelling the dialog sends MSG_USER_CANCEL with arg1 left at 0, which the handler
		// routes to leave.
		Message msg = new Message();
		msg.setTarget(handler);
		msg.what = MSG_USER_CANCEL;
		progress.setMessage(text);
		progress.setTitle(title);
		progress.setCancelMessage(msg);
		progress.setCancelable(true);
		progress.setCanceledOnTouchOutside(true);
		progress.show();
	}
	
	private class RunCheck extends TimerTask {
		
		@Override 
		public void run() {
			BatteryActivity.this.query() ;  
			
		}
	}

	/**
	 * Runs on the Timer thread, so every result reaches the UI through handler messages rather
	 * than direct view calls.
	 */
	private synchronized void query(){
		int res = 0;
		int len = 0;
		byte[] data = new byte[10];
		BluetoothConn bConn = null;
		
		try{
			synchronized(lock){
				if(isSocketOccupied){
					handler.sendEmptyMessage(MSG_OTH_CONNECTED);
					return;				
				}
			}
			
			bConn = new BluetoothConn();
			// Set before connecting, so mReceiver already tells other packages the reader is
			// occupied while the connection is being made.
			isConnected = true;
			res = bConn.connect(btAddr);
			if(res != BluetoothConn.MSG_OK){
				handler.sendEmptyMessage(MSG_CONN_FAILED);
				isConnected = false;
				return;
			}
			Thread.sleep(500);
			res = bConn.send(qCmd);
			if(res != BluetoothConn.MSG_OK){
				bConn.disconnect();
				handler.sendEmptyMessage(MSG_CONN_FAILED);
				isConnected = false;
				return;
			}
			res = bConn.receive(data,6);
			bConn.disconnect();
			isConnected = false;

		}catch(Exception e){
			if(bConn != null)
				bConn.disconnect();
			isConnected = false;
			handler.sendEmptyMessage(MSG_CONN_FAILED);
			return;
		}
		
		// The reply is accepted only if byte 2 is non-zero and the length byte data[3] is between
		// 2 and 6, so the copy from offset 4 stays inside the 10-byte buffer. A length byte above
		// 127 reads as negative and is rejected.
		if(data[2] == 0 || data[3] < 2 || data[3] > data.length - 4){
			handler.obtainMessage(MSG_USER_CANCEL, 1, 0).sendToTarget();
		}else{
			len = data[3];
			byte[] tmp = new byte[len];
			System.arraycopy(data, 4, tmp, 0, len);
			
			// convert the reported reading into a battery percentage
			len = ((((tmp[0] & 0xFF) << 8) | (tmp[1] & 0xFF))-265)*2;
			
			Message msg = handler.obtainMessage();
			msg.what = MSG_QRESULT;
			msg.arg1 = len;
			handler.sendMessage(msg);
		}
	
	}
	
	private Handler handler = new Handler(){
		@Override
	    public void handleMessage(Message msg) {
			int msgCode = msg.what;		
			switch ( msgCode ) {
				case MSG_QRESULT: {
					if(progress != null && progress.isShowing())
						progress.dismiss();
					
					// isCancel means the user pressed Back while the query was running, so the
					// result is dropped and the activity closes.
					if(isCancel){
						finish();
						break;
					}
					int bat = msg.arg1;
					if(bat > 100)
						bat  = 100;
					batteryText.setText(getText(R.string.MSG_SBATTERY_QUERY_RES).toString() + bat+"%");
					
					// Example: 70 falls in the 66 to 80 range and shows lessfull, while 20 or less
					// shows less.
					if(bat > 95){
						batteryImage.setImageResource(R.drawable.full);
					}else if(bat > 80){
						batteryImage.setImageResource(R.drawable.fullless);
					}else if(bat > 65){
						batteryImage.setImageResource(R.drawable.lessfull);
					}else if(bat > 50){
						batteryImage.setImageResource(R.drawable.morehalf);
					}else if(bat > 35){
						batteryImage.setImageResource(R.drawable.half);
					}else if(bat > 20){
						batteryImage.setImageResource(R.drawable.moreless);
					}else{
						batteryImage.setImageResource(R.drawable.less);
					}
					isRunning = false;					
					break;
				}
				// Used both for a cancelled progress dialog and, with arg1 1, for a malformed reply,
				// which ends the query as a failed connection does.
				case MSG_USER_CANCEL:
				{
					batteryText.setText(R.string.MSG_SBATTERY_QUERY_FAILED);					
					// arg1 0 comes from the dialog's cancel message. The MSG_LEAVE path lets leave
					// decide whether to show the cancel notice.
					if(msg.arg1 == 0){
						sendEmptyMessage(MSG_LEAVE);
						break;
					}
					if(progress.isShowing())
						progress.dismiss();
					isRunning = false;
					if(isCancel)
						finish();
					break;
				}
				case MSG_OTH_CONNECTED:
				{
					if(progress != null && progress.isShowing())
						progress.dismiss();
					
					// Uses the same monitor as leave, so deciding between showing text and
					// finishing does not interleave with leave setting isCancel.
					synchronized (progress) {
						if (!isCancel) {
							batteryText.setText(R.string.MSG_QUERY_OTH_CONNECTED);
							isRunning = false;
						} else {
							finish();
						}
					}
					break;
				}
				case MSG_CONN_FAILED:
				{
					if(progress != null && progress.isShowing())
						progress.dismiss();
					
					synchronized (progress) {
						if (!isCancel) {
							batteryText.setText(R.string.MSG_SBATTERY_CONN_FAILED);
							isRunning = false;
						} else {
							finish();
						}
					}
					break;
				}
				case MSG_LEAVE:
				{
					leave(KeyEvent.KEYCODE_BACK, null);
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean res = true;	
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				leave(keyCode, event);			
				break;
				
			default:
				res = false;
		}
		return res;
	}
	
	/**
	 * While a query runs, Back re-shows the dialog as a non-cancelable notice and sets isCancel,
	 * and the result handler later finishes. Otherwise a real key event is passed to the default
	 * Back handling. A null event from MSG_LEAVE does nothing in that case.
	 */
	private boolean leave(int keyCode, KeyEvent event) {
		synchronized(progress){
			if(isRunning){
				if(progress != null && !progress.isShowing()){
					if(!isCancel){
						progress.setMessage(getText(R.string.MSG_BATT_U_CANCEL));
						progress.show();
						progress.setCancelable(false);
						isCancel = true;
					}
				}
			}else{
				if(event != null)
					super.onKeyDown(keyCode, event);
			}
		}

		return true;
	}
	
	@Override
	protected void onDestroy() {		
		if(progress != null && progress.isShowing())
			progress.dismiss();
		
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
										
			if(action.equals("com.cht.mpki.broadcast.BTREADER_IO_OCCUPIED")){
				synchronized (lock){
					isSocketOccupied = true;
				}
			}else if(action.equals("com.cht.mpki.broadcast.BTREADER_IO_OCCUPATION")){
				String pkgName = intent.getStringExtra("PackageName");
        		// This activity's own query carries its package name as a prefix, so it never
        		// answers itself. It replies only while it holds a connection.
        		if(isConnected && (pkgName == null || !pkgName.startsWith(BatteryActivity.this.getApplication().getPackageName()))){
					Intent sendIntent = new Intent("com.cht.mpki.broadcast.BTREADER_IO_OCCUPIED");
					sendIntent.putExtra("PackageName", BatteryActivity.this.getApplication().getPackageName());
					BatteryActivity.this.sendBroadcast(sendIntent);		
				}
			}
		}
	};

}
