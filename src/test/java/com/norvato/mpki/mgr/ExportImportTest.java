package com.norvato.mpki.mgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Environment;

import com.norvato.wpcsc.mgr.lib.ShowBTForm;
import com.norvato.wpcsc.mgr.lib.WPCSCInitiator;
import com.norvato.wpcsc.mgr.util.AndroidExplorer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ExportImportTest extends ReaderTestBase {
	static final String CONFIG = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\r\n<D>\r\n<BT_CONFIG>\r\n"
			+ "<BT_ADDR>%s</BT_ADDR>\r\n<USR_PIN>1111</USR_PIN>\r\n<FAC_PIN>2222</FAC_PIN>\r\n"
			+ "<BT_NAME>CHT BT-10 &amp; 009</BT_NAME>\r\n<FAC_KEY>00A1FF</FAC_KEY>\r\n<KEY_FILE>10203040</KEY_FILE>\r\n"
			+ "</BT_CONFIG>\r\n<BT_CONFIG></BT_CONFIG>\r\n</D>";

	static File storage(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** Picks no file in AndroidExplorer and takes the default file it offers. */
	static void pickDefault(ReaderInitActivity home) {
		AndroidExplorer explorer = startForResult(home, AndroidExplorer.class);
		explorer.onBackPressed();
		returnResult(home, explorer);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	void importDefault(ReaderInitActivity home, String content) throws Exception {
		Files.write(storage("CHTReader/import/config.xml").toPath(), content.getBytes("UTF-8"));
		home.findViewById(R.id.imageButton3).performClick();
		if (store().isRecordExisted())
			click(dialog(), DialogInterface.BUTTON_POSITIVE); // replace it
		pickDefault(home);
	}

	@Test
	public void exportsToAFolderAndImportsBackOverAChangedRecord() throws Exception {
		addRecord();
		storage("backup").mkdirs();
		ReaderInitActivity home = home();
		shadowOf(home).getOptionsMenu().performIdentifierAction(2, 0);
		shadowOf(dialog()).clickOnItem(0); // no encryption
		home.findViewById(R.id.exportButton).performClick();
		AndroidExplorer explorer = startForResult(home, AndroidExplorer.class);
		assertEquals(context.getString(R.string.MSG_FILEMGR_LONGPRESS), ShadowToast.getTextOfLatestToast());
		longPress(explorer, "backup");
		returnResult(home, explorer);
		waitForMessage(R.string.EXPORT_SUCCESS);
		File file = storage("backup/config.xml");
		assertEquals(context.getString(R.string.EXPORT_SUCCESS) + file.getAbsolutePath(), message());
		String xml = read(file);
		assertTrue(xml.contains("<BT_ADDR>" + ADDR + "</BT_ADDR>"));
		assertTrue(xml.contains("<KEY_FILE>070809FF</KEY_FILE>"));

		store().update("1", WPCSCInitiator.PARA_BT_NAME, "changed");
		store().setByteArrayValue(1, WPCSCInitiator.PARA_KEY_FILE, new byte[] { 1 });
		home.findViewById(R.id.imageButton3).performClick();
		assertEquals(context.getString(R.string.IMPORT_PRE_CONFIRM_MSG), message());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		explorer = startForResult(home, AndroidExplorer.class);
		tap(explorer, "backup");
		tap(explorer, "config.xml");
		returnResult(home, explorer);
		assertEquals(context.getString(R.string.TURN_ON_READER_PAIRING_MSG), message());
		assertEquals("CHT BT-10 001", store().getValue(1, WPCSCInitiator.PARA_BT_NAME));
		assertArrayEquals(new byte[] { 7, 8, 9, (byte) 0xFF }, store().getByteArrayValue(1, WPCSCInitiator.PARA_KEY_FILE));
		assertArrayEquals(new byte[] { 1, 2, (byte) 0xAB }, store().getByteArrayValue(1, WPCSCInitiator.PARA_FAC_KEY));

		BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR);
		shadowOf(reader).setCreatedBond(true);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		ShowBTForm form = startForResult(home, ShowBTForm.class);
		InitWizardTest.bond(form, reader);
		returnResult(home, form);
		assertEquals(context.getString(R.string.IMPORT_FINISH_MSG), message());
	}

	@Test
	public void theDefaultFileCreatesTheRecordWithBothKeys() throws Exception {
		importDefault(home(), String.format(CONFIG, ADDR));
		assertEquals(context.getString(R.string.TURN_ON_READER_PAIRING_MSG), message());
		assertArrayEquals(new String[] { "1", ADDR, "1111", "2222", "CHT BT-10 & 009" }, store().getAllValue(1));
		assertArrayEquals(new byte[] { 0, (byte) 0xA1, (byte) 0xFF }, store().getByteArrayValue(1, WPCSCInitiator.PARA_FAC_KEY));
		assertArrayEquals(new byte[] { 0x10, 0x20, 0x30, 0x40 }, store().getByteArrayValue(1, WPCSCInitiator.PARA_KEY_FILE));
	}

	@Test
	public void badFilesAndMissingStorageAreReported() throws Exception {
		ReaderInitActivity home = home();
		importDefault(home, "no configuration here");
		assertEquals(context.getString(R.string.FILE_NOT_EXIST_MSG), message());
		importDefault(home, String.format(CONFIG, "not an address"));
		assertEquals(context.getString(R.string.IMPORT_FAILED_MSG), message());
		assertFalse(store().isRecordExisted());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		home.findViewById(R.id.imageButton3).performClick();
		returnResult(home, startForResult(home, AndroidExplorer.class));
		assertEquals(context.getString(R.string.MSG_SD_NOT_READY), message());
	}

	@Test
	public void anEncryptedExportImportsBackWithTheUserPin() throws Exception {
		addRecord();
		ReaderInitActivity home = home();
		shadowOf(home).getOptionsMenu().performIdentifierAction(2, 0);
		shadowOf(dialog()).clickOnItem(1); // encryption
		home.findViewById(R.id.exportButton).performClick();
		pickDefault(home);
		waitForMessage(R.string.EXPORT_SUCCESS);
		String exported = read(storage("CHTReader/export/config.xml"));
		assertFalse(exported.contains("BT_CONFIG"));

		store().deleteBTDev("1");
		importDefault(home, exported);
		assertEquals(context.getString(R.string.TURN_ON_READER_PAIRING_MSG), message());
		assertEquals("CHT BT-10 001", store().getValue(1, WPCSCInitiator.PARA_BT_NAME));

		store().update("1", WPCSCInitiator.PARA_USR_PIN, "1234"); // a changed PIN
		home.findViewById(R.id.exportButton).performClick();
		pickDefault(home);
		waitForMessage(R.string.EXPORT_SUCCESS);
		store().update("1", WPCSCInitiator.PARA_BT_NAME, "changed");
		importDefault(home, read(storage("CHTReader/export/config.xml")));
		assertEquals(context.getString(R.string.TURN_ON_READER_PAIRING_MSG), message());
		assertEquals("CHT BT-10 001", store().getValue(1, WPCSCInitiator.PARA_BT_NAME));
	}

	@Test
	public void aDefaultExportAfterAPinChangeRestoresAfterClearSetting() throws Exception {
		addRecord();
		store().update("1", WPCSCInitiator.PARA_USR_PIN, "2468"); // a changed PIN
		ReaderInitActivity home = home();
		home.findViewById(R.id.exportButton).performClick();
		pickDefault(home);
		waitForMessage(R.string.EXPORT_SUCCESS);
		String exported = read(storage("CHTReader/export/config.xml"));
		assertTrue(exported.contains("<USR_PIN>2468</USR_PIN>"));

		shadowOf(home).getOptionsMenu().performIdentifierAction(1, 0); // clear setting
		importDefault(home, exported);
		assertEquals(context.getString(R.string.TURN_ON_READER_PAIRING_MSG), message());
		assertArrayEquals(new String[] { "1", ADDR, "2468", "0000", "CHT BT-10 001" }, store().getAllValue(1));
	}
}
