/*
 * Resolves the manifest's launcher activity, takes it through the lifecycle with setup(), then
 * walks five tile layouts of the home screen. For each tile it prints one line with its texts and
 * the enabled state of its image buttons.
 */
package com.norvato.mpki.mgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric is the app's host. Starts the manifest's launcher activity as Android
 * does and prints what the home screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class is loaded by name from the launch intent, so this follows whichever activity
		// the manifest declares. setup() drives it through create, start and resume to a visible
		// screen.
		Activity home = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		System.out.println("Started " + launch.getComponent().getClassName());
		// Each id must name a ViewGroup, because of the cast below; tiles print in this fixed
		// order.
		for (int tile : new int[] { R.id.searchLayout, R.id.importLayout, R.id.exportLayout,
				R.id.batteryLayout, R.id.pinLayout }) {
			StringBuilder line = new StringBuilder();
			print((ViewGroup) home.findViewById(tile), line);
			System.out.println(line);
		}
	}

	/**
	 * Walks depth first in child order, so each line follows the layout order. A Button extends
	 * TextView and prints its text, while ImageButton is not a TextView and prints only its state.
	 */
	private static void print(ViewGroup group, StringBuilder line) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ImageButton)
				line.append(child.isEnabled() ? "[enabled] " : "[disabled] ");
			else if (child instanceof TextView)
				line.append(((TextView) child).getText()).append(" | ");
			else if (child instanceof ViewGroup)
				print((ViewGroup) child, line);
		}
	}
}
