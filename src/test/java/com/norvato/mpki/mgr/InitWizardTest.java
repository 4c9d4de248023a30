package com.norvato.mpki.mgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.norvato.wpcsc.mgr.lib.ShadowPcscJni;
import com.norvato.wpcsc.mgr.lib.ShowBTForm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class InitWizardTest extends ReaderTestBase {

	static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	static void found(ShowBTForm form, BluetoothDevice... devices) {
		for (BluetoothDevice device : devices)
			form.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		form.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
	}

	/** The reader accepts the bond that ShowBTForm's pairing thread asks for. */
	static void bond(ShowBTForm form, BluetoothDevice reader) throws InterruptedException {
		waitFor(() -> reader.getBondState() == BluetoothDevice.BOND_BONDED);
		form.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
		idle();
	}

	@Test
	public void initialisesAReaderFromTheHomeScreen() throws Exception {
		ReaderInitActivity home = home();
		home.findViewById(R.id.imageButton1).performClick();
		ShowBTForm form = startForResult(home, ShowBTForm.class);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

		BluetoothDevice reader = device(ADDR, "CHT BT-10 001");
		shadowOf(reader).setCreatedBond(true);
		found(form, device("66:77:88:99:AA:BB", "Headset"), reader);
		assertArrayEquals(new CharSequence[] { "CHT BT-10 001" }, shadowOf(dialog()).getItems());
		shadowOf(dialog()).clickOnItem(0);
		bond(form, reader);
		assertTrue(form.isFinishing());
		returnResult(home, form);
		start(ShowBTForm.class, new Intent(context, ShowBTForm.class).putExtra("PAIRING", true));
		assertArrayEquals(new CharSequence[] { "CHT BT-10 001", context.getString(R.string.searchagain_msg) },
				shadowOf(dialog()).getItems());

		ReaderInit init = start(ReaderInit.class, shadowOf(home).getNextStartedActivity());
		assertEquals(ADDR, ((TextView) init.findViewById(R.id.text_btaddr)).getText().toString());
		assertEquals("CHT BT-10 001", ((TextView) init.findViewById(R.id.textReadername)).getText().toString());
		init.findViewById(R.id.okbutton1).performClick();
		assertEquals("0000", store().getValue(1, 2));
		assertArrayEquals(new byte[16], store().getByteArrayValue(1, 5));

		ProgressActivity progress = start(ProgressActivity.class, shadowOf(init).getNextStartedActivity());
		waitForTitle(R.string.INIT_OK_TITLE);
		ViewFlipper flipper = progress.findViewById(R.id.viewFlipper1);
		progress.findViewById(R.id.nextbutton).performClick();
		assertEquals(1, flipper.getDisplayedChild());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		ReaderInitActivity back = start(ReaderInitActivity.class, shadowOf(progress).getNextStartedActivity());
		assertFalse(back.findViewById(R.id.imageButton1).isEnabled());
		assertEquals(1, store().getRecordCount());
	}

	@Test
	public void anEmptyAddressOrAFailingReaderStoresNothing() throws Exception {
		ReaderInit empty = start(ReaderInit.class, new Intent(context, ReaderInit.class).putExtra("btaddr", ""));
		empty.findViewById(R.id.okbutton1).performClick();
		assertEquals(context.getString(R.string.MSG_SETMENU_LENWRONG), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(empty).getNextStartedActivity());
		assertEquals(0, store().getRecordCount());

		ShadowPcscJni.answer = -1;
		ReaderInit init = start(ReaderInit.class, new Intent(context, ReaderInit.class)
				.putExtra("btaddr", ADDR).putExtra("btname", "CHT BT-10 001"));
		init.findViewById(R.id.okbutton1).performClick();
		assertEquals(1, store().getRecordCount());
		start(ProgressActivity.class, shadowOf(init).getNextStartedActivity());
		waitForTitle(R.string.INIT_FAIL_TITLE);
		assertEquals(0, store().getRecordCount());

		ShadowPcscJni.loads = false; // the reader's driver can't be loaded
		addRecord();
		ProgressActivity progress = start(ProgressActivity.class, new Intent(context, ProgressActivity.class));
		waitFor(() -> progress.resultDialog != null);
		assertEquals(context.getString(R.string.INIT_FAIL_TITLE), String.valueOf(shadowOf(progress.resultDialog).getTitle()));
		assertEquals(0, store().getRecordCount());
	}

	@Test
	public void initOutlivesTheScreenTurningOff() throws Exception {
		addRecord();
		Robolectric.buildActivity(ProgressActivity.class).create().start().resume().pause().stop().start().resume();
		waitForTitle(R.string.INIT_OK_TITLE);
		assertEquals(1, store().getRecordCount());
	}

	@Test
	public void aSearchWithBluetoothOffOffersToTryAgain() {
		start(ShowBTForm.class, new Intent(context, ShowBTForm.class).putExtra("PAIRING", true));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(context.getString(R.string.try_again_msg), message());
	}
}
