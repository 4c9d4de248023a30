package com.norvato.mpki.mgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BatteryTest extends ReaderTestBase {

	BatteryActivity battery() throws Exception {
		addRecord();
		ReaderInitActivity home = home();
		home.findViewById(R.id.batteryButton).performClick();
		return start(BatteryActivity.class, shadowOf(home).getNextStartedActivity());
	}

	void waitForText(BatteryActivity battery, int id) throws InterruptedException {
		TextView text = battery.findViewById(R.id.batterytextView);
		String expected = context.getString(id);
		waitFor(() -> text.getText().toString().startsWith(expected));
	}

	@Test
	public void showsTheLevelTheReaderReports() throws Exception {
		shadowOf(readerSocket()).getInputStreamFeeder().write(new byte[] { 0x59, 0x08, 1, 2, 0x01, 0x2C });
		BatteryActivity battery = battery();
		waitForText(battery, R.string.MSG_SBATTERY_QUERY_RES);
		assertEquals(context.getString(R.string.MSG_SBATTERY_QUERY_RES) + "70%",
				((TextView) battery.findViewById(R.id.batterytextView)).getText().toString());
		ImageView picture = battery.findViewById(R.id.battImageView);
		assertEquals(R.drawable.lessfull, shadowOf(picture.getDrawable()).getCreatedFromResId());
		byte[] command = new byte[4];
		assertEquals(4, shadowOf(readerSocket()).getOutputStreamSink().read(command));
		assertArrayEquals(new byte[] { 0x59, 0x08, 0, 0 }, command);
	}

	@Test
	public void aReplyOfTheWrongLengthFails() throws Exception {
		shadowOf(readerSocket()).getInputStreamFeeder().write(new byte[] { 0x59, 0x08, 1, 7, 0x01, 0x2C });
		waitForText(battery(), R.string.MSG_SBATTERY_QUERY_FAILED);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aFailedConnectionSaysSo() throws Exception {
		readerSocket().close(); // the reader can't be reached
		waitForText(battery(), R.string.MSG_SBATTERY_CONN_FAILED);
	}

	@Test
	public void anotherAppHoldingTheReaderSaysSo() throws Exception {
		// the other app answers the announcement, as one connected to the reader does
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				c.sendBroadcast(new Intent("com.cht.mpki.broadcast.BTREADER_IO_OCCUPIED"));
			}
		}, new IntentFilter("com.cht.mpki.broadcast.BTREADER_IO_OCCUPATION"));
		waitForText(battery(), R.string.MSG_QUERY_OTH_CONNECTED);
	}
}
