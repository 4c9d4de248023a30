/*
 * An alert dialog that first shows a progress bar and later, through stopAndShow, fills in the
 * software and firmware version texts. The setView and setButton overrides remember the view and
 * the listener, so stopAndShow can apply them again when it updates the dialog.
 */
package com.norvato.mpki.mgr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class AboutDialog extends AlertDialog {
	View mView = null;
	Context mContext = null;
	DialogInterface.OnClickListener mListener;
	
	protected AboutDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		mContext = context;
	}

	@Override
	public void setView(View view) {
		mView = view;
		super.setView(view);
	}
	
	@Override
	public void setButton(CharSequence text, final DialogInterface.OnClickListener listener) {
		mListener = listener;		
		super.setButton(text, listener);
	}

	/**
	 * Needs setView and setButton to have been called first, because it reads mView and mListener.
	 * It hides the progress bar only if it is showing, makes the dialog cancelable and re-adds the
	 * OK button with the remembered listener.
	 */
	public void stopAndShow(String fwVer, String swVer) {
		ProgressBar pBar = (ProgressBar) mView.findViewById( R.id.swProgressBar );
		if ( pBar != null && pBar.isShown() ) {
			pBar.setVisibility(View.INVISIBLE);
		}

		TextView t1 = (TextView)mView.findViewById(R.id.swTextView02);
    	t1.setText(swVer);
    	
		TextView t2 = (TextView)mView.findViewById(R.id.fwTextView02);
		t2.setText(fwVer);
		
		setCancelable(true);		    		
		setButton(mContext.getString(R.string.OK), mListener);		
		setView(mView);		
	}
	
}
