package com.norvato.mpki.mgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.Menu;
import android.widget.TextView;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends ReaderTestBase {

	static boolean[] tiles(Activity home) {
		return new boolean[] { home.findViewById(R.id.imageButton1).isEnabled(),
				home.findViewById(R.id.exportButton).isEnabled(),
				home.findViewById(R.id.batteryButton).isEnabled(),
				home.findViewById(R.id.pinButton).isEnabled() };
	}

	@Test
	public void tilesFollowTheRecord() throws Exception {
		ActivityController<ReaderInitActivity> controller = Robolectric.buildActivity(
				ReaderInitActivity.class).setup();
		assertArrayEquals(new boolean[] { true, false, false, false }, tiles(controller.get()));
		assertEquals(context.getString(R.string.NOT_INIT_TITLE),
				((TextView) controller.get().findViewById(R.id.searchtextView1)).getText().toString());

		addRecord();
		controller.pause().resume();
		assertArrayEquals(new boolean[] { false, true, true, true }, tiles(controller.get()));
	}

	@Test
	public void menuOffersVersionClearAndEncryption() throws Exception {
		addRecord();
		ReaderInitActivity home = home();
		Menu menu = shadowOf(home).getOptionsMenu();
		assertEquals(context.getString(R.string.TTL_SFT_VER), menu.findItem(0).getTitle().toString());
		assertEquals(context.getString(R.string.TTL_OPT_ENC_SETTING), menu.findItem(2).getTitle().toString());

		menu.performIdentifierAction(1, 0);
		assertEquals(0, store().getRecordCount());
		assertArrayEquals(new boolean[] { true, false, false, false }, tiles(home));
	}

	@Test
	public void aboutShowsTheFirmwareTheReaderReports() throws Exception {
		addRecord();
		shadowOf(readerSocket()).getInputStreamFeeder().write(new byte[] { 0x59, 0x11, 1, 3, 1, 2, 3 });
		ReaderInitActivity home = home();
		shadowOf(home).getOptionsMenu().performIdentifierAction(0, 0);
		Dialog about = ShadowDialog.getLatestDialog();
		TextView fw = about.findViewById(R.id.fwTextView02);
		waitFor(() -> fw.getText().toString().equals("1.2.3"));
		assertEquals("1.0 , Ver code:1", ((TextView) about.findViewById(R.id.swTextView02)).getText().toString());
		byte[] command = new byte[4];
		InputStream sink = shadowOf(readerSocket()).getOutputStreamSink();
		assertEquals(4, sink.read(command));
		assertArrayEquals(new byte[] { 0x59, 0x11, 0, 0 }, command);
	}

	@Test
	public void aboutWithoutARecordShowsTheQueryFailed() throws Exception {
		ReaderInitActivity home = home();
		shadowOf(home).getOptionsMenu().performIdentifierAction(0, 0);
		idle();
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals(context.getString(R.string.MSG_QUERY_FAILED),
				((TextView) about.findViewById(R.id.fwTextView02)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.swTextView02)).getText().toString().startsWith("1.0"));
		assertFalse(about.findViewById(R.id.swProgressBar).isShown());
	}
}
