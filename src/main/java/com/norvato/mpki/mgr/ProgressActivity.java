/*
 * Initialises the smart-card reader on a background thread while an indeterminate progress
 * indicator runs, and the next button steps through a ViewFlipper of pages. The thread posts
 * FINISH_INIT with the native result to mHandler. On the main thread, mHandler shows a success or
 * failure dialog just once, and its OK button opens ReaderInitActivity and finishes. On failure,
 * or when the user leaves before the result, delRecord removes the stored reader record.
 */
package com.norvato.mpki.mgr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.norvato.wpcsc.mgr.lib.PcscJni;
import com.norvato.wpcsc.mgr.lib.WPCSCInitiator;

public class ProgressActivity extends Activity
{
    AlertDialog resultDialog = null;
	boolean mFading,mWaiting;
	boolean isFinished = false;
	MyView2 mView;
	private Button nextbutton=null;
	ProgressDialog waitDialog = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.progressbar_s);
        setProgressBarIndeterminateVisibility(true);

		flipper = (ViewFlipper) findViewById(R.id.viewFlipper1);
		flipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_out_right));
		flipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_in_left));
        
        TextView msg = (TextView) findViewById(R.id.msg_showbar);        
        msg.setText(R.string.DRAW_MSG);
        
         nextbutton=(Button)findViewById(R.id.nextbutton);
				nextbutton.setBackgroundResource(R.drawable.home_button1);
        // Each press increments count and passes it to changeview on the page now shown. If that
        // page is not a MyView2, the resulting ClassCastException is caught and printed.
        nextbutton.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				count++;
				nextbutton.setEnabled(true);
				flipper.showNext();
				try
				{
					((MyView2)flipper.getCurrentView()).changeview(count);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
        });
		
		Thread thread = new Thread(){
			public void run(){
				try
				{
					PcscJni pcsc = new PcscJni();
					// Stays -1 if initialSmartcardReader throws, so the dialog then reports a
					// failure with code -1.
					int ret = -1;
					try
					{
						ret = pcsc.initialSmartcardReader();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					Message msg = Message.obtain();
					msg.arg1 = ret;
					msg.setTarget(mHandler);
					msg.what = FINISH_INIT;
					msg.sendToTarget();					
				}
				catch(Exception e)
				{
				}
				finally
				{
					// This second FINISH_INIT, with arg1 -1 (failed), is a backstop for an
					// exception that skipped the first. isFinished lets only the first one through.
					mHandler.obtainMessage(FINISH_INIT, -1, 0).sendToTarget();
				}
			}
		};
		thread.start();
    }
    
    @Override
	protected void onPause() {
		// Leaving (Back) before init completes drops the record and marks the activity finished,
		// so a late FINISH_INIT is ignored. A pause that doesn't leave still waits for the result.
		if(!isFinished && isFinishing()){
			delRecord();
			isFinished = true;
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	protected final int FINISH_INIT = 1;
	protected final int FINISH_DIALOG = 2;
	private int count = 0;
	ViewFlipper flipper = null;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case FINISH_INIT:
				{
					// The first FINISH_INIT to arrive sets isFinished, and every later one returns
					// without touching the UI.
					if (!isFinished) {
						int ret = msg.arg1;
						isFinished = true;
						setProgressBarIndeterminateVisibility(false);
						
						resultDialog = new AlertDialog.Builder(ProgressActivity.this).create();
						// Only 0 counts as success. Any other value deletes the record and is
						// appended to the failure message, for example -1.
						if(ret == 0){
							resultDialog.setTitle(R.string.INIT_OK_TITLE);
							resultDialog.setMessage(getString(R.string.INIT_OK_MSG));
						}else{
							delRecord();
							resultDialog.setTitle(R.string.INIT_FAIL_TITLE);
							resultDialog.setMessage(getString(R.string.INIT_FAILED_MSG)
								+ ret);
						}
						if(waitDialog != null && waitDialog.isShowing()){
							waitDialog.dismiss();
						}
						DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setClass(ProgressActivity.this,ReaderInitActivity.class);
								startActivity(intent);
								finish();
							}
						};
						resultDialog.setButton("OK", okClick);
						resultDialog.setCancelable(false);
						resultDialog.show();
					}
					else
	            		return;
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Deletes the device stored under id "1", and only when exactly one record exists. With zero
	 * records or several, nothing is removed.
	 */
	private void delRecord() {
		WPCSCInitiator initiator = WPCSCInitiator.
		getInstance(mHandler, this);
		
		int cnt = initiator.getRecordCount();
		if(cnt == 1){
			initiator.deleteBTDev("1");			
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses the result dialog so it is not left attached to a window that is being
		// destroyed.
		if(resultDialog != null){
			resultDialog.dismiss();
		}
		super.onDestroy();
	}
}
