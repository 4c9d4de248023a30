package com.norvato.mpki.mgr;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.norvato.wpcsc.mgr.lib.ShadowPcscJni;

import org.junit.Test;

public class PinTest extends ReaderTestBase {

	void enter(ReaderInitActivity home, String old, String pin, String again) {
		home.findViewById(R.id.pinButton).performClick();
		AlertDialog entry = dialog();
		((EditText) entry.findViewById(R.id.oldPINEditText)).setText(old);
		((EditText) entry.findViewById(R.id.newPINEditView)).setText(pin);
		((EditText) entry.findViewById(R.id.new_pinCfmEditView)).setText(again);
		click(entry, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void changesThePinOnTheReaderAndTheRecord() throws Exception {
		addRecord();
		enter(home(), "0000", "1234", "1234");
		waitForMessage(R.string.MSG_PIN_CHANGE_OK);
		assertEquals("1234", store().getValue(1, 2));
	}

	@Test
	public void eachWrongEntryGetsItsDialogAndKeepsThePin() throws Exception {
		addRecord();
		ReaderInitActivity home = home();
		String[][] entries = { { "0000", "", "1234" }, { "0000", "1234", "1235" }, { "0000", "123", "123" },
				{ "9999", "1234", "1234" } };
		int[] titles = { R.string.TTL_PIN_EMPTY, R.string.TTL_PIN_NOTMATCH, R.string.TTL_PIN_LENGTH_WRONG,
				R.string.TTL_PIN_WRONG };
		for (int i = 0; i < entries.length; i++) {
			enter(home, entries[i][0], entries[i][1], entries[i][2]);
			assertEquals(context.getString(titles[i]), title());
			assertEquals("0000", store().getValue(1, 2));
		}

		ShadowPcscJni.answer = 1;
		enter(home, "0000", "1234", "1234");
		waitForMessage(R.string.MSG_PIN_CHANGE_FAILED);
		assertEquals("0000", store().getValue(1, 2));
	}
}
