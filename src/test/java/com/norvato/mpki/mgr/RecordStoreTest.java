/*
 * Tests the record store reached through the inherited store(), together with the inherited ADDR,
 * addRecord() and context. The tests cover four things: init refuses a duplicate or malformed
 * address, update writes the text values and both byte keys, the channel list, count and delete
 * stay consistent, and status broadcasts reach the Android context.
 */
package com.norvato.mpki.mgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norvato.wpcsc.mgr.lib.PSCSParameterException;
import com.norvato.wpcsc.mgr.lib.WPCSCInitiator;

import java.util.List;

import org.junit.Test;

public class RecordStoreTest extends ReaderTestBase {

	/**
	 * Calls init with the given address and requires a PSCSParameterException. fail() throws an
	 * AssertionError that this catch does not take, so an init that returns instead of throwing
	 * fails the test.
	 */
	void refused(String addr) {
		try {
			store().init(addr, "0000", "0000", "CHT BT-10 001");
			fail("accepted " + addr);
		} catch (PSCSParameterException expected) {
		}
	}

	@Test
	public void refusesAStoredOrMalformedAddress() throws Exception {
		// The first init of a fresh address returns 1. Repeating that address is refused, and so
		// are five colon groups, dash separators and null.
		assertEquals(1, store().init(ADDR, "0000", "0000", "CHT BT-10 001"));
		refused(ADDR);
		refused("00:11:22:33:44");
		refused("00-11-22-33-44-55");
		refused(null);
		// The count is still 1, which shows that none of the refused calls stored a record.
		assertEquals(1, store().getRecordCount());
	}

	@Test
	public void updateWritesTextAndBothKeys() throws Exception {
		addRecord();
		// getAllValue(1) must return exactly this array, so the order of these strings is the
		// order in which the record keeps its fields.
		String[] values = { "1", "66:77:88:99:AA:BB", "1234", "4321", "renamed" };
		assertEquals(WPCSCInitiator.MSG_OK, store().update(values, new byte[] { 5 }, new byte[] { 6 }));
		assertArrayEquals(values, store().getAllValue(1));
		assertArrayEquals(new byte[] { 5 }, store().getByteArrayValue(1, WPCSCInitiator.PARA_KEY_FILE));
		assertArrayEquals(new byte[] { 6 }, store().getByteArrayValue(1, WPCSCInitiator.PARA_FAC_KEY));

		// A byte write to a text field gives MSG_DATA_INVALID and leaves the old name in place. A
		// null byte value on a key field is accepted and clears it.
		assertEquals(WPCSCInitiator.MSG_DATA_INVALID, store().setByteArrayValue(1, WPCSCInitiator.PARA_BT_NAME, new byte[] { 1 }));
		assertEquals("renamed", store().getValue(1, WPCSCInitiator.PARA_BT_NAME));
		assertEquals(WPCSCInitiator.MSG_OK, store().setByteArrayValue(1, WPCSCInitiator.PARA_KEY_FILE, null));
		assertNull(store().getByteArrayValue(1, WPCSCInitiator.PARA_KEY_FILE));
	}

	@Test
	public void channelsCountAndDeleteAgree() throws Exception {
		// An empty store gives null here, not an empty array.
		assertNull(store().getCHIDs());
		addRecord();
		// Deleting a channel that does not exist returns false and changes nothing, as the three
		// checks after it confirm.
		assertFalse(store().deleteBTDev("2"));
		assertArrayEquals(new int[] { 1 }, store().getCHIDs());
		assertEquals(1, store().getRecordCount());
		assertTrue(store().isRecordExisted());
		assertTrue(store().deleteBTDev("1"));
		assertFalse(store().deleteBTDev("1"));
		assertNull(store().getCHIDs());
		assertEquals(0, store().getRecordCount());
		// After the delete, every getter for channel 1 gives null rather than throwing.
		assertNull(store().getAllValue(1));
		assertNull(store().getValue(1, WPCSCInitiator.PARA_BT_ADDR));
		assertNull(store().getByteArrayValue(1, WPCSCInitiator.PARA_KEY_FILE));
	}

	@Test
	public void broadcastsTheReaderStatus() {
		store().sendBroadcast(WPCSCInitiator.RDR_INTENT_CONNECTED, 0, "up");
		List<Intent> sent = shadowOf(context).getBroadcastIntents();
		// The last broadcast is checked because earlier ones may already be recorded.
		Intent status = sent.get(sent.size() - 1);
		assertEquals(WPCSCInitiator.RDR_INTENT_CONNECTED, status.getAction());
		assertEquals("up", status.getStringExtra("message"));
	}
}
