package com.norvato.mpki.mgr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A page of viewFlipper1 in progressbar_s; changeview shows one of the step pictures.
 */
public class MyView2 extends ImageView {
	private static final int[] steps = { R.drawable.in0, R.drawable.in1, R.drawable.in2,
			R.drawable.in3, R.drawable.in4 };

	public MyView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void changeview(int count) {
		setImageResource(steps[count % steps.length]);
	}
}
