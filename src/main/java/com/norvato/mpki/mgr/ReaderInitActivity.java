/*
 * Home screen for a Bluetooth card reader's stored configuration, record 1 in WPCSCInitiator. It
 * switches Bluetooth on at start and enables or greys out four action panels depending on whether
 * that record exists. From those panels it opens the pairing wizard, a file picker, the battery
 * screen or a PIN change. Import and export move the record through an XML file on external
 * storage, which can be encrypted with the stored user PIN. Worker threads and activity results
 * report back as Messages to eventHandler, so every dialog is shown on the UI thread. A PIN change
 * first broadcasts an occupation query and waits 200 ms, so that another component's "occupied"
 * reply can set isSocketOccupied before the reader is used.
 */
package com.norvato.mpki.mgr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvato.mpki.btconn.BluetoothConn;
import com.norvato.wpcsc.mgr.lib.PSCSParameterException;
import com.norvato.wpcsc.mgr.lib.PcscJni;
import com.norvato.wpcsc.mgr.lib.ShowBTForm;
import com.norvato.wpcsc.mgr.lib.WPCSCInitiator;
import com.norvato.wpcsc.mgr.util.AndroidExplorer;
import com.norvato.wpcsc.mgr.util.EncryptionUtil;
import com.norvato.wpcsc.mgr.util.FormatStoB;
import com.norvato.wpcsc.xml.Config;
import com.norvato.wpcsc.xml.SAXPersonService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlSerializer;

/**
 * Also the shared click listener for the import confirmation dialog and for the neutral button of
 * showConfirmDialog; see onClick near the end.
 */
public class ReaderInitActivity extends Activity implements
		DialogInterface.OnClickListener {

	private static final boolean DBG = false;
	static final String TAG = "Reader";
	static final int CALL_FILE_MANAGER = 1;

	/**
	 * Request codes 0, 1 (CALL_FILE_MANAGER) and 2 are distinct, and onActivityResult picks its
	 * branch by them.
	 */
	static final int PICK_BTADDR_REQUEST = 0; // The request code

	static final int BT_PAIRING_REQUEST = 2; // The request code

	/**
	 * Both folders are relative to the external storage root. exportFileName starts with a slash,
	 * so it is appended straight onto a directory path.
	 */
	private static final String exportPath = "/CHTReader/export/";

	private static final String importPath = "/CHTReader/import/";

	private static final String exportFileName = "/config.xml";
	public static final String RESP_MSG_CODE = "RESP";

	/**
	 * These constants serve two roles, handler "what" codes and method result codes, and values
	 * repeat across the roles (1 and 4 are each used twice). Each one is only compared within its
	 * own context.
	 */
	private static final int MSG_FILE_NOT_EXISTED = 1;

	private static final int MSG_RECEIVE_FILE = 1;

	private static final int MSG_EXPORT_FINISHED = 2;

	private static final int MSG_EXPORT_FAILED = 4;

	private static final int MSG_NO_RECORD = 3;

	private static final int MSG_BLUETOOTH_START_CANCEL = 5;

	private static final int MSG_PIN_CHANGE_OK = 6;

	private static final int MSG_PIN_CHANGE_FAILED = 7;

	private static final int MSG_CONN_FAILED = 9;

	private static final int MSG_ABOUT = 8;

	private static final int MSG_XML_ERROR = 4;

	/**
	 * Returned by createDefaultPath and exportdata, and read back from arg1 in the
	 * MSG_EXPORT_FAILED handler to add the storage-not-ready reason.
	 */
	private static final int MSG_NO_EXT_STORAGE = 2;

	/**
	 * Created lazily by getInitiator. Most methods reassign it through getInitiator before use;
	 * importFromXML and callBTPairingProc read the field directly, relying on onCreate having set
	 * it.
	 */
	private WPCSCInitiator initiator = null;

	BluetoothAdapter mBluetoothAdapter = null;

	private AlertDialog mDialog;

	private ProgressDialog progress;

	private AboutDialog aDialog = null;

	/**
	 * True when Bluetooth was already on at startup. onDestroy only disables the adapter when this
	 * is false, so the adapter is left as it was found.
	 */
	private boolean isBTinitedBe4 = false;

	/**
	 * Set only by encChoiceDialog and kept only in memory. It governs both exportdata (encrypt)
	 * and importFile (decrypt), so import must use the same setting the file was exported with.
	 */
	private boolean isEncryption = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Makes sure the import folder exists; the storage result is not used here.
		createDefaultPath();
		isSocketOccupied = false;
		// turnOnBt registers the receiver, which onDestroy later unregisters.
		turnOnBt();

		initiator = getInitiator();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so the panels reflect a record created by ReaderInit or the import
		// flow after returning to this screen.
		checkInit();
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		if (!isBTinitedBe4)
			mBluetoothAdapter.disable();
		unregisterReceiver(receiver);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		initiator = getInitiator();
		// Tells the calling activity, through the RESP extra, whether a configuration record now
		// exists.
		if (initiator.isRecordExisted()) {
			bundle.putBoolean(RESP_MSG_CODE, true);
		} else {
			bundle.putBoolean(RESP_MSG_CODE, false);
		}
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);

		if (initiator != null) {
			initiator.close();
		}
		finish();
		// Ends the whole application process, not only this activity.
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onDestroy();
	}

	/**
	 * If the adapter is off, the filter also listens for ACTION_STATE_CHANGED so the receiver can
	 * dismiss the progress dialog once STATE_ON arrives. If enable() refuses, the user only gets
	 * an error dialog whose button finishes the activity.
	 */
	private void turnOnBt() {
		IntentFilter intentFilter = new IntentFilter();

		if (!mBluetoothAdapter.isEnabled()) {
			intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			progress = ProgressDialog.show(ReaderInitActivity.this,
					getText(R.string.TTL_MENU_BTSTARTUP),
					getText(R.string.MSG_MENU_BTSTARTUP), false, true);
			Message msg = new Message();
			msg.setTarget(eventHandler);
			msg.what = MSG_BLUETOOTH_START_CANCEL;
			// The progress dialog is cancelable; cancelling it sends MSG_BLUETOOTH_START_CANCEL to
			// eventHandler, which finishes the activity.
			progress.setCancelMessage(msg);
			boolean isSuccessful = mBluetoothAdapter.enable();
			if (!isSuccessful) {
				progress.dismiss();

				AlertDialog.Builder builder = new AlertDialog.Builder(
						ReaderInitActivity.this);
				builder.setMessage(R.string.BLUETOOTH_FAILED_MSG);
				builder.setNeutralButton(getString(R.string.OK),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();

							}
						});
				builder.show();

			}
		} else {
			isBTinitedBe4 = true;
		}

		// The two occupation actions are always registered, whatever the Bluetooth state, so the
		// PIN-change handshake works in both cases.
		intentFilter.addAction("com.cht.mpki.broadcast.BTREADER_IO_OCCUPATION");
		intentFilter.addAction("com.cht.mpki.broadcast.BTREADER_IO_OCCUPIED");
		registerReceiver(receiver, intentFilter);
	}

	/**
	 * With a record, the init panel is disabled and export, battery and PIN are enabled; without
	 * one, it is exactly the reverse.
	 */
	private void checkInit() {
		if (getInitiator().isRecordExisted()) // record existed
		{
			setInitDisabled();
			setExportEnabled();
			setBatteryEnabled();
			setPINEnabled();
		} else {
			setInitEnabled();
			setExportDisabled();
			setBatteryDisabled();
			setPINDisabled();
		}
	}

	/**
	 * The about dialog is shown at once, and its version text is filled in later by MSG_ABOUT.
	 * With a record, queryFWVer fetches the firmware version on a worker thread. Without one there
	 * is no reader address, so an empty MSG_ABOUT makes the handler show the query-failed text.
	 */
	private void showFWVer() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(
				R.layout.about_dialog, null);
		aDialog = new AboutDialog(this, false, null);
		aDialog.setIcon(android.R.drawable.ic_dialog_alert);
		aDialog.setView(textEntryView);
		aDialog.setButton(getString(R.string.OK),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		aDialog.show();
		
		if (getInitiator().isRecordExisted())
			new Thread(new Runnable() {

				@Override
				public void run() {
					queryFWVer();
				}
	
			}).start();
		else eventHandler.sendEmptyMessage(MSG_ABOUT);
	}

	public void onBTListClick(View view) {
		Toast.makeText(ReaderInitActivity.this, R.string.SCREADER_OPEN_MSG,
				Toast.LENGTH_LONG).show();
		callInitWizard();
	}

	public void onExportClick(View view) {
		// export to xml
		callFileMgr(false);
	}

	/**
	 * Importing over an existing record needs confirmation first; the Yes button reaches onClick,
	 * which opens the file picker in import mode.
	 */
	public void onImportClick(View view) {

		if (getInitiator().isRecordExisted()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(R.string.TTL_IMPORT_PRE_CONFIRM);
			builder.setMessage(getString(R.string.IMPORT_PRE_CONFIRM_MSG));
			builder.setNegativeButton(R.string.no, this);
			builder.setPositiveButton(R.string.yes, this);
			mDialog = builder.create();
			mDialog.show();
		} else
			callFileMgr(true);
		
	}

	public void onBatteryClick(View view) {
		checkBattery();
	}

	/**
	 * OK passes the inflated view to pinEventHandle. Each failed check there reopens this dialog
	 * by calling onPINClick(null), which ignores its argument.
	 */
	public void onPINClick(View view) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(
				R.layout.alert_dialog_text_entry, null);
		new AlertDialog.Builder(ReaderInitActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.TTL_PIN_CHANGE_ENTRY)
				.setView(textEntryView)
				.setMessage(R.string.MSG_PIN)
				.setPositiveButton(
						R.string.OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								pinEventHandle(textEntryView);
							}
						}).setNegativeButton(R.string.CANCEL, null).create()
				.show();
	}
	
	/**
	 * The checks run in a fixed order: all three fields filled, new equals confirmation, new is
	 * exactly 4 characters, old matches the stored PIN. Only then does changePIN start. For
	 * example, old "1234" with new and confirm "56789" fails at the length check, before the old
	 * PIN is compared.
	 */
	private void pinEventHandle(View textEntryView) {
		String oPin = ((EditText) textEntryView
				.findViewById(R.id.oldPINEditText)).getText().toString();
		String nPin = ((EditText) textEntryView
				.findViewById(R.id.newPINEditView)).getText().toString();
		String nCfmPin = ((EditText) textEntryView
				.findViewById(R.id.new_pinCfmEditView)).getText().toString();

		if (oPin.equals("") || nPin.equals("") || nCfmPin.equals("")) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.TTL_PIN_EMPTY)
					.setMessage(getString(R.string.MSG_PIN_EMPTY))
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									onPINClick(null);
								}
							}).show();
		} else {
			if (!nPin.equals(nCfmPin)) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.TTL_PIN_NOTMATCH)
						.setMessage(getString(R.string.MSG_PIN_NOTMATCH))
						.setNegativeButton(R.string.no, null)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										onPINClick(null);
									}
								}).show();
			} else {
				// Length is counted in characters; no check that they are digits.
				if (nPin.length() != 4)
					new AlertDialog.Builder(this)
							.setTitle(R.string.TTL_PIN_LENGTH_WRONG)
							.setMessage(
									getString(R.string.MSG_PIN_LENGTH_WRONG))
							.setPositiveButton(R.string.OK,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											onPINClick(null);
										}
									}).show();
				else {
					if (checkPIN(oPin)) {
						progress = ProgressDialog.show(
								ReaderInitActivity.this,
								getText(R.string.TTL_PIN_CHANGE_PROGRESS),
								getText(R.string.MSG_PIN_CHANGE_PROGRESS),
								false, true);

						progress.show();
						changePIN(nPin);
					} else {
						new AlertDialog.Builder(this)
								.setTitle(R.string.TTL_PIN_WRONG)
								.setMessage(getString(R.string.MSG_PIN_WRONG))
								.setNegativeButton(R.string.no, null)
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												onPINClick(null);
											}
										}).show();
					}
				}
			}
		}
		
	}

	private boolean checkPIN(String pin) {
		initiator = getInitiator();
		// Compares against the user PIN stored in record 1, not against the card itself.
		return initiator.getValue(1, WPCSCInitiator.PARA_USR_PIN).equals(pin);
	}

	/**
	 * Clears isSocketOccupied and broadcasts an occupation query, then runs RunCheck 200 ms later
	 * on a Timer thread. An OCCUPIED reply from another component inside that window sets the flag
	 * through the receiver, and RunCheck then aborts.
	 */
	private void changePIN(String pin) {
		Intent bIntent = new Intent(
				"com.cht.mpki.broadcast.BTREADER_IO_OCCUPATION");
		// The value is the package name, ".", and the application class's toString, for example
		// "pkg.class pkg.App". It starts with this package's name, so the receiver here never
		// answers its own query.
		bIntent.putExtra("PackageName", getApplication().getPackageName() + "."
				+ getApplication().getClass());
		isSocketOccupied = false;
		ReaderInitActivity.this.sendBroadcast(bIntent);
		RunCheck timerTask = new RunCheck(pin);
		Timer tt = new Timer();
		timerTask.timer = tt;
		tt.schedule(timerTask, 200);
	}

	/**
	 * Uses the stored user PIN as the key. Any exception is swallowed, and the method then returns
	 * null.
	 */
	private String encryptFile(String text) {
		initiator = getInitiator();
		String upin = initiator.getValue(1, WPCSCInitiator.PARA_USR_PIN);
		String s = null;
		try {
			s = EncryptionUtil.encrypt(upin, text);
		} catch (Exception e) {}
		return s;
	}

	private void checkBattery() {
		initiator = getInitiator();
		String btAddr = initiator.getValue(1, WPCSCInitiator.PARA_BT_ADDR);
		Intent intent = new Intent();
		intent.putExtra(BatteryActivity.STR_BTADDR, btAddr);
		intent.setClass(ReaderInitActivity.this, BatteryActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids 0, 1 and 2 are the cases handled in onMenuItemSelected.
		menu.add(0, 0, 0, R.string.TTL_SFT_VER);
		menu.add(0, 1, 1, R.string.CLR_SETTING);
		menu.add(0, 2, 2, R.string.TTL_OPT_ENC_SETTING);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Hands eventHandler to the initiator, so its callbacks arrive as messages on the UI thread.
	 */
	private WPCSCInitiator getInitiator() {
		if (initiator == null)
			initiator = WPCSCInitiator.getInstance(eventHandler,
					getApplicationContext());
		return initiator;
	}

	/**
	 * Only the import call sets an action. onActivityResult treats a non-null action on the
	 * returned intent as import, and a null one as export.
	 */
	private void callFileMgr(boolean isImport) {
		Intent intent = new Intent();
		intent.setClass(ReaderInitActivity.this, AndroidExplorer.class);
		if (isImport) intent.setAction("in");
		startActivityForResult(intent, CALL_FILE_MANAGER);
	}

	private void callInitWizard() {
		Intent intent = new Intent();
		intent.setClass(ReaderInitActivity.this, ShowBTForm.class);
		intent.putExtra(ShowBTForm.BOOL_BT_PAIRING, true);
		startActivityForResult(intent, PICK_BTADDR_REQUEST);
	}

	/**
	 * Re-runs pairing only for the address just stored in record 1; the result comes back as
	 * BT_PAIRING_REQUEST.
	 */
	private void callBTPairingProc() {
		String btAddr = initiator.getValue(1, WPCSCInitiator.PARA_BT_ADDR);
		Intent intent = new Intent();
		intent.setClass(ReaderInitActivity.this, ShowBTForm.class);
		intent.putExtra(ShowBTForm.STR_BT_ADDR, btAddr);
		intent.putExtra(ShowBTForm.BOOL_ONLY_PAIRING, true);
		startActivityForResult(intent, BT_PAIRING_REQUEST);
	}

	/**
	 * Reads the file, optionally decrypts it, parses it and writes it into the initiator. On
	 * success it offers pairing: Yes runs callBTPairingProc, No reports that the import finished
	 * but pairing did not.
	 */
	private void importFile(String filePath) {
		String dataRead = getFileToString(filePath);

		int msgCode;
		// check if we get a valid file
		if (dataRead != null) {
			// If decryption throws, dataRead keeps the raw text, so parsing normally fails next.
			if (isEncryption) {
				try {
					// the user PIN that export encrypts with, or the factory one without a record
					dataRead = EncryptionUtil.decrypt(getInitiator().isRecordExisted()
							? getInitiator().getValue(1, WPCSCInitiator.PARA_USR_PIN) : "0000", dataRead);
				} catch (Exception e) {}
			}
			// A parse failure gives null, which importFromXML reports as MSG_FILE_NOT_EXISTED. A
			// malformed file therefore shows the same message as a missing one.
			Config[] data = importdata(dataRead);
			// update the value to initiator
			msgCode = importFromXML(data);
		} else
			msgCode = MSG_FILE_NOT_EXISTED;

		if (msgCode == 0) {

			// Refreshes the panels before the pairing prompt, since a record may just have been
			// created.
			checkInit();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage(getString(R.string.TURN_ON_READER_PAIRING_MSG));
			builder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showConfirmDialog(getString(R.string.IMPORT_FINISH_PAIR_FAILED_MSG));

						}
					});
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callBTPairingProc();
						}
					});
			mDialog = builder.create();
			mDialog.show();
		} else if (msgCode == MSG_FILE_NOT_EXISTED) {
			showConfirmDialog(getString(R.string.FILE_NOT_EXIST_MSG));
		} else
			showConfirmDialog(getString(R.string.IMPORT_FAILED_MSG));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == PICK_BTADDR_REQUEST) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String btAddr = bundle.getString(ShowBTForm.STR_BT_ADDR);
					String btName = bundle.getString(ShowBTForm.STR_BT_NAME);

					// A missing or empty address shows NO_BT_FOUND; otherwise ReaderInit receives
					// the address and name to create the record.
					if (btAddr == "" || btAddr == null || btAddr.length() == 0)
						Toast.makeText(ReaderInitActivity.this,
								R.string.NO_BT_FOUND, Toast.LENGTH_LONG)
								.show();
					else {
						Intent intent = new Intent();
						intent.putExtra(ReaderInit.BT_ADDR, btAddr);
						intent.putExtra(ReaderInit.BT_NAME, btName);
						intent.setClass(ReaderInitActivity.this,
								ReaderInit.class);
						startActivity(intent);
					}
				}
			}
		} else if (requestCode == CALL_FILE_MANAGER) {
			if (resultCode == RESULT_OK) {
				// obj carries the chosen path, or null if none was chosen; arg1 is 1 for import
				// and 0 for export. MSG_RECEIVE_FILE decides what to do with them.
				Message msg = eventHandler.obtainMessage();
				String action = data.getAction();
				msg.what = MSG_RECEIVE_FILE;
				if (data != null)
					msg.obj = data.getStringExtra("FN");
				else
					msg.obj = null;

				if (action != null)
					msg.arg1 = 1;
				else
					msg.arg1 = 0;
				eventHandler.sendMessage(msg);

			} else
			{
				if (data != null) {
					// Any "ST" value other than 1, or a cancel with no data, is ignored without a
					// message.
					int res = data.getIntExtra("ST", -1);
					if (res == 1) // storage not ready
					{
						sdNotReadyMsg();
					}
				}
			}
		} else if (requestCode == BT_PAIRING_REQUEST) {
			if (resultCode == RESULT_OK) {
				showConfirmDialog(getString(R.string.IMPORT_FINISH_MSG));
				// After a successful pairing, checkInit refreshes the panels.
				checkInit();
			} else {
				showConfirmDialog(getString(R.string.IMPORT_FINISH_PAIR_FAILED_MSG));
			}
		}
	}

	private void sdNotReadyMsg() {
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.TTL_SD_NOT_READY).setMessage(R.string.MSG_SD_NOT_READY)
		.setNegativeButton(R.string.OK, null).create().show();
	}
	
	/**
	 * The neutral button routes to this activity's onClick, which does nothing for BUTTON_NEUTRAL,
	 * so the dialog simply closes.
	 */
	private void showConfirmDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.TTL_COMFIRM);
		builder.setMessage(msg);
		builder.setNeutralButton(R.string.OK, this);
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	private void encChoiceDialog() {
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("File encryption").setItems(R.array.ENC_CHOICE, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            // Item index 1 of ENC_CHOICE turns encryption on; any other item turns it off.
	            if (whichButton == 1) isEncryption = true;
	            else isEncryption = false;
	        }
	    }).create().show();
	}

	/**
	 * Created during field initialisation on the UI thread, so its messages run there.
	 * exportToXML, queryFWVer and RunCheck all post their results here from their own threads.
	 */
	private Handler eventHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int msgCode = msg.what;
			switch (msgCode) {
			case MSG_RECEIVE_FILE:
				final String filePath = (String) msg.obj;
				final boolean isImport = msg.arg1 != 0;
				// Without a chosen file, the user may accept the default location. Yes passes the
				// null path on, and getFileToString or exportdata then substitute the default
				// folder; No shows a notice only.
				if (filePath == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ReaderInitActivity.this);
					final String title = getString(R.string.TTL_MENU_IMEX_NO_FILE_SELECT);

					// The default paths are built by plain concatenation, for example storage root
					// + "/CHTReader/import/" + "/config.xml".
					String message = isImport ? getString(R.string.MSG_MENU_IMPORT_AS_DEFAULT_PATH)
							+ Environment.getExternalStorageDirectory().getAbsolutePath()
							+ importPath + exportFileName + ")"
							: getString(R.string.MSG_MENU_EXPORT_AS_DEFAULT_PATH)
							+ Environment.getExternalStorageDirectory().getAbsolutePath()
							+ exportPath + exportFileName + ")";

					builder.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(title)
							.setMessage(message)
							.setPositiveButton(
									R.string.yes,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (isImport) {
												importFile(filePath);
											} else {
												exportToXML(filePath);
											}
										}
									})
							.setNegativeButton(
									R.string.no,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											AlertDialog.Builder build = new AlertDialog.Builder(
													ReaderInitActivity.this);
											build
													.setTitle(R.string.TTL_MENU_NO_FILE_IMPORT)
													.setMessage(
															getString(R.string.MSG_MENU_NO_FILE_IMPORT))
													.setNegativeButton(
															R.string.OK, null)
													.show();
											return;
										}
									}).show();

				} else {
					if (isImport){
						importFile(filePath);
					}
					else {
						exportToXML(filePath);
					}
				}
				break;
			case MSG_EXPORT_FINISHED: {
				// obj is the full written file path that exportToXML put together.
				showConfirmDialog(getString(R.string.EXPORT_SUCCESS) + msg.obj);
			}
				break;
			case MSG_EXPORT_FAILED: {
				 // arg1 carries exportdata's return code. Only MSG_NO_EXT_STORAGE adds a reason;
				 // other codes, and the empty message sent on an exception (arg1 0), show the bare
				 // failure text.
				 int exp_res = msg.arg1;
				 String reason = "";
				 switch(exp_res) {
				 	case MSG_NO_EXT_STORAGE:
				 		reason = "Code:" + getString(R.string.MSG_SD_NOT_READY);
				 		break;
				 	default:
				 		break;
				 }
				
				showConfirmDialog(getString(R.string.EXPORT_FAILED) + reason);
			}
				break;
		
			case MSG_BLUETOOTH_START_CANCEL:
				// Bluetooth startup cancelled
				Toast.makeText(ReaderInitActivity.this,
						R.string.CANCEL_BT_STARTUP_MSG, Toast.LENGTH_LONG)
						.show();
				// Cancelling Bluetooth startup closes this screen, since the reader cannot be used
				// without it.
				finish();
				break;
			case MSG_PIN_CHANGE_OK:
				if ((progress != null) && progress.isShowing()) progress.dismiss();
				new AlertDialog.Builder(ReaderInitActivity.this)
						.setMessage(R.string.MSG_PIN_CHANGE_OK)
						.setNeutralButton(R.string.OK, null).show();
				break;
			case MSG_PIN_CHANGE_FAILED:
				if ((progress != null) && progress.isShowing()) progress.dismiss();
				new AlertDialog.Builder(ReaderInitActivity.this)
					.setMessage(R.string.MSG_PIN_CHANGE_FAILED)
					.setNeutralButton(R.string.OK, null).show();
				break;
			case MSG_ABOUT:
				try
				{
						String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
						int vCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
						String fw = (String) msg.obj;
						// A null obj, sent on every failed or skipped query, shows the
						// query-failed text in place of a firmware version.
						if (fw == null) fw = getString(R.string.MSG_QUERY_FAILED);
						aDialog.stopAndShow(fw, version + " , Ver code:" + vCode);
				} catch (PackageManager.NameNotFoundException e) {}
				break;
			case MSG_CONN_FAILED:
				if ((progress != null) && progress.isShowing()) progress.dismiss();
				new AlertDialog.Builder(ReaderInitActivity.this)
				.setMessage(R.string.MSG_QUERY_OTH_CONNECTED)
				.setNeutralButton(R.string.OK, null).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};


	/**
	 * Uses only the first Config. With no record, init creates one and its positive result is then
	 * used as the record id for storing the key file and factory key bytes. Success (0) then needs
	 * both key strings present and both stores to return MSG_OK. With a record, update replaces
	 * every value and both byte arrays in one call. Every failure, including exceptions, returns
	 * 3.
	 */
	private synchronized int importFromXML(Config[] config) {
		if (config == null) {
			return MSG_FILE_NOT_EXISTED;
		} else {
			int datacount = 0;
			if (config[datacount] != null) {
				String BT_ADDR = config[datacount].getBTADDR();
				String USR_PIN = config[datacount].getUSRPIN();
				String FAC_PIN = config[datacount].getFACPIN();
				String BT_NAME = config[datacount].getBTNAME();
				String FAC_KEY_STRING = config[datacount].getFACKEYSTRING();
				String KEY_FILE_STRING = config[datacount].getKEYFILESTRING();
				String[] val = new String[WPCSCInitiator.PARA_COUNT];
				val[WPCSCInitiator.PARA_BT_ADDR] = BT_ADDR;
				val[WPCSCInitiator.PARA_BT_NAME] = BT_NAME;
				// The channel id is always stored as "1"; the file does not carry it.
				val[WPCSCInitiator.PARA_CHANNEL_ID] = "1";
				val[WPCSCInitiator.PARA_FAC_PIN] = FAC_PIN;
				val[WPCSCInitiator.PARA_USR_PIN] = USR_PIN;
				val[WPCSCInitiator.PARA_FAC_KEY] = FAC_KEY_STRING;
				val[WPCSCInitiator.PARA_KEY_FILE] = KEY_FILE_STRING;

				try {

					// Uses the field directly, which onCreate has already filled.
					if (!initiator.isRecordExisted()) {
						int res = initiator.init(BT_ADDR, USR_PIN, FAC_PIN, BT_NAME);
						int result = 3; // update failed
						if (res>0) {
							if (KEY_FILE_STRING != null) {
		                        if (initiator.setByteArrayValue(res, WPCSCInitiator.PARA_KEY_FILE, FormatStoB.s2ba(KEY_FILE_STRING)) == WPCSCInitiator.MSG_OK) {
		                        	if (FAC_KEY_STRING != null) {
				                      	if (initiator.setByteArrayValue(res, WPCSCInitiator.PARA_FAC_KEY, FormatStoB.s2ba(FAC_KEY_STRING)) == WPCSCInitiator.MSG_OK)
				                            result = 0;
		                        	}
		                        }
							}
						}
						return result;
					}
					else {
						int uRes = initiator.update(val, FormatStoB.s2ba(KEY_FILE_STRING), 
								FormatStoB.s2ba(FAC_KEY_STRING));
						if (uRes == WPCSCInitiator.MSG_OK)
							return 0;
						else return 3;
					}
				} catch (PSCSParameterException e) {
				} catch (Exception e) {
				}
				return 3; // update/init failed
			}

		}
		return 3; // update/init failed
	}

	/**
	 * Runs exportdata on a new thread so file writing and initiator access stay off the UI thread.
	 * The outcome returns as MSG_EXPORT_FINISHED or MSG_EXPORT_FAILED.
	 */
	private synchronized void exportToXML(final String path) {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					int res = exportdata(path);
					Message msg = eventHandler.obtainMessage();
					msg.arg1 = res;
					if (res == 0) {
						msg.what = MSG_EXPORT_FINISHED;
						// a null path means the default export folder was used
						String dir = path != null ? path
								: new File(Environment.getExternalStorageDirectory()
										.getAbsolutePath() + exportPath).getAbsolutePath();
						// For example, path "/sdcard/x" gives "/sdcard/x/config.xml".
						msg.obj = dir + exportFileName;
					}
					else {
						msg.what = MSG_EXPORT_FAILED;
					}
					eventHandler.sendMessage(msg);
				} catch (Exception e) {
					// An exception leaves arg1 at 0, so the failure dialog adds no reason.
					eventHandler.sendEmptyMessage(MSG_EXPORT_FAILED);
				}
			}
		};
		t.start();
	}


	/**
	 * Only MEDIA_REMOVED counts as no storage; any other state is treated as usable. The result of
	 * mkdirs is not checked.
	 */
	private int createDefaultPath() {
		int structure_res = 0;
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_REMOVED)) { 
			File SDCardpath = Environment.getExternalStorageDirectory();

			File myDataPath = new File(SDCardpath.getAbsolutePath() + importPath);
			if (!myDataPath.exists()) {
				myDataPath.mkdirs();
			}
		}  else
		{
			structure_res = MSG_NO_EXT_STORAGE;
		}
		
		return structure_res;
		
	}

	/**
	 * A null path means the default import file. It returns null when storage is removed, when the
	 * file cannot be opened, or when reading fails.
	 */
	private String getFileToString(String filePath) {
		String readData = null;
		if (createDefaultPath() != 0)
		{
			return readData;
		}
		else
		{
			File SDCardpath = Environment.getExternalStorageDirectory();
			FileReader fr = null;
			try {
				if (filePath == null) {
					fr = new FileReader(SDCardpath.getAbsolutePath() + importPath + exportFileName);
				} else
					fr = new FileReader(filePath);
			} catch (Exception e) {
				return readData;
			}

			try {
				BufferedReader br = new BufferedReader(fr);
				String total = "";
				String line = br.readLine();
				while (line != null) {
					// readLine strips line breaks, so lines are joined with no separator: "<a>"
					// and "</a>" on two lines become "<a></a>".
					total += line;
					line = br.readLine();
				}
				readData = total;
			} catch (Exception e) {
				readData = null;
			} finally {
				try { fr.close(); } catch (IOException e) {}
			}
		}
		return readData;
	}

	/**
	 * Keeps only the first parsed Config. An empty list makes get(0) throw, which yields null, the
	 * same as a parse error.
	 */
	private Config[] importdata(String readData) {
		Config[] configs = null;
		InputStream inputStream = new ByteArrayInputStream(readData.getBytes());
		try {
			List<Config> parsed = SAXPersonService.readXml(inputStream);
			configs = new Config[1];
			configs[0] = parsed.get(0);
		} catch (Exception e) {
			configs = null;
		}
		return configs;
	}

	/**
	 * Collects record 1's text values, then replaces entries from PARA_FAC_KEY up to PARA_COUNT
	 * with their byte arrays converted to strings. It returns MSG_NO_RECORD when there is no
	 * record, MSG_XML_ERROR on a write error, MSG_NO_EXT_STORAGE without storage, and 0 on
	 * success.
	 */
	private int exportdata(String path) throws Exception{
		initiator = getInitiator();

		String[] val = new String[WPCSCInitiator.PARA_COUNT];

		String[] texts = initiator.getAllValue(1);

		if (texts != null) {
			// Assumes getAllValue returns no more than PARA_COUNT entries, or arraycopy throws.
			System.arraycopy(texts, 0, val, 0, texts.length);
		} else
			return MSG_NO_RECORD;
		byte[] tmp;
		for (int i = WPCSCInitiator.PARA_FAC_KEY; i < WPCSCInitiator.PARA_COUNT; i++) {
			tmp = initiator.getByteArrayValue(1, i);
			if (tmp != null)
				val[i] = FormatStoB.ba2s(tmp);
		}

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.text("\r\n");
			serializer.startTag("", "D");
			serializer.text("\r\n");
			serializer.startTag("", "BT_CONFIG");
			serializer.text("\r\n");
			// val[i] is written under fieldName[i], so the element names are only right while the
			// initiator's parameter indexes follow this order.
			String[] fieldName = { "_id", "BT_ADDR", "USR_PIN", "FAC_PIN",
					"BT_NAME", "FAC_KEY", "KEY_FILE" };
			// Starts at 1, so "_id" is never written; a null value becomes an empty element.
			for (int i = 1; i < 7; i++) {
				serializer.startTag("", fieldName[i]);
				if (val[i] != null) {
					serializer.text(val[i]);
				} else {
					serializer.text("");
				}
				serializer.endTag("", fieldName[i]);
				serializer.text("\r\n");
			}
			serializer.endTag("", "BT_CONFIG");
			serializer.text("\r\n");
			// A second, empty BT_CONFIG element follows the filled one; importdata reads only the
			// first parsed entry.
			serializer.startTag("", "BT_CONFIG");
			serializer.endTag("", "BT_CONFIG");
			serializer.text("\r\n");
			serializer.endTag("", "D");
			serializer.endDocument();
		} catch (Exception e) {
			throw e;
		}
		// The whole XML text is replaced by ciphertext keyed with the user PIN. importFile
		// reverses this only when isEncryption is also on at import time.
		if (isEncryption) {
			String enc = encryptFile(writer.toString());
	        writer = new StringWriter();
	        writer.write(enc);
		}

		String storageState = Environment.getExternalStorageState();
		if (!storageState.equals(Environment.MEDIA_REMOVED)) {
			File myDataPath;

			try {
				if (path == null) {
					File SDCardpath = Environment.getExternalStorageDirectory();
					myDataPath = new File(SDCardpath.getAbsolutePath() + exportPath);
				} else
					myDataPath = new File(path);

				if (!myDataPath.exists()) {
					myDataPath.mkdirs();
				}

				// FileWriter replaces any existing config.xml in that folder.
				FileWriter myFile = new FileWriter(myDataPath.getAbsolutePath() + exportFileName);
				try {
					myFile.write(writer.toString());
				} finally {
					myFile.close();
				}
			} catch (IOException e) {
				return MSG_XML_ERROR; // IO error
			}
		} else {
			return MSG_NO_EXT_STORAGE; // no sd card
		}

		return 0;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The positive button comes from the import confirmation dialog; neutral comes from
		// showConfirmDialog. The negative button is not handled here, so the dialog just closes.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// open the file manager for import
			if (mDialog != null)
				mDialog.dismiss();
			callFileMgr(true);
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			break;
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()) 
	        {
	        case 0:
	        	this.showFWVer();
	            break;
	        // Deletes record "1", logs the result, and refreshes the panels so init becomes
	        // available again.
	        case 1:
	        {
	        	initiator = getInitiator();
	        	Log.d(TAG, "Delete:" + initiator.deleteBTDev("1"));
	        	checkInit();
	        	break;
	        }
	        case 2:
	        {
	        	encChoiceDialog();
	        	break;
	        }
	        
	    }
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * The panel setters share one pattern: enabled means white text and icon alpha 255, disabled
	 * means dark grey text and alpha 50, and clickability follows.
	 */
	private void setInitEnabled() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.searchLayout);
		layout.setEnabled(true);
		layout.setClickable(true);
		layout.setBackgroundColor(getResources().getColor(android.R.color.black));
		TextView t1 = (TextView) findViewById(R.id.searchtextView1);
		t1.setTextColor(Color.WHITE);
		t1.setText(R.string.NOT_INIT_TITLE);
		t1.setEnabled(true);
		TextView t2 = (TextView) findViewById(R.id.searchtextView2);
		t2.setTextColor(Color.WHITE);
		t2.setText(R.string.NOT_INIT_MSG);
		t2.setEnabled(true);

		ImageButton b1 = (ImageButton) findViewById(R.id.imageButton1);
		b1.setAlpha(255);
		b1.setEnabled(true);

	}

	private void setInitDisabled() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.searchLayout);
		layout.setEnabled(false);
		layout.setClickable(false);
		layout.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
		TextView t1 = (TextView) findViewById(R.id.searchtextView1);
		t1.setTextColor(Color.DKGRAY);
		t1.setText(R.string.INIT_TITLE);
		t1.setEnabled(false);
		TextView t2 = (TextView) findViewById(R.id.searchtextView2);
		t2.setTextColor(Color.DKGRAY);
		t2.setText(R.string.INIT_MSG);
		t2.setEnabled(false);

		ImageButton b1 = (ImageButton) findViewById(R.id.imageButton1);
		b1.setAlpha(50);
		b1.setEnabled(false);
	}

	private void setExportDisabled() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.exportLayout);
		layout.setEnabled(false);
		layout.setClickable(false);
		layout.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
		TextView t1 = (TextView) findViewById(R.id.exportTextView01);
		t1.setTextColor(Color.DKGRAY);
		t1.setEnabled(false);
		TextView t2 = (TextView) findViewById(R.id.exportTextView02);
		t2.setTextColor(Color.DKGRAY);
		t2.setEnabled(false);

		ImageButton b1 = (ImageButton) findViewById(R.id.exportButton);
		b1.setAlpha(50);
		b1.setEnabled(false);
	}

	private void setExportEnabled() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.exportLayout);
		layout.setEnabled(true);
		layout.setClickable(true);
		layout.setBackgroundColor(getResources().getColor(android.R.color.black));
		TextView t1 = (TextView) findViewById(R.id.exportTextView01);
		t1.setTextColor(Color.WHITE);
		t1.setEnabled(true);
		TextView t2 = (TextView) findViewById(R.id.exportTextView02);
		t2.setTextColor(Color.WHITE);
		t2.setEnabled(true);

		ImageButton b1 = (ImageButton) findViewById(R.id.exportButton);
		b1.setAlpha(255);
		b1.setEnabled(true);

	}

	private void setBatteryEnabled() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.batteryLayout);
		layout.setEnabled(true);
		layout.setClickable(true);
		layout.setBackgroundColor(getResources().getColor(android.R.color.black));
		TextView t1 = (TextView) findViewById(R.id.batteryTextView01);
		t1.setTextColor(Color.WHITE);
		t1.setEnabled(true);
		TextView t2 = (TextView) findViewById(R.id.batteryTextView02);
		t2.setTextColor(Color.WHITE);
		t2.setEnabled(true);

		ImageButton b1 = (ImageButton) findViewById(R.id.batteryButton);
		b1.setAlpha(255);
		b1.setEnabled(true);

	}

	private void setBatteryDisabled() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.batteryLayout);
		layout.setEnabled(false);
		layout.setClickable(false);
		layout.setBackgroundColor(getResources().getColor(android.R.color.black));
		TextView t1 = (TextView) findViewById(R.id.batteryTextView01);
		t1.setTextColor(Color.DKGRAY);
		t1.setEnabled(false);
		TextView t2 = (TextView) findViewById(R.id.batteryTextView02);
		t2.setTextColor(Color.DKGRAY);
		t2.setEnabled(false);

		ImageButton b1 = (ImageButton) findViewById(R.id.batteryButton);
		b1.setAlpha(50);
		b1.setEnabled(false);
	}

	private void setPINEnabled() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.pinLayout);
		layout.setEnabled(true);
		layout.setClickable(true);
		layout.setBackgroundColor(getResources().getColor(android.R.color.black));
		TextView t1 = (TextView) findViewById(R.id.pinTextView01);
		t1.setTextColor(Color.WHITE);
		t1.setEnabled(true);
		TextView t2 = (TextView) findViewById(R.id.pinTextView02);
		t2.setTextColor(Color.WHITE);
		t2.setEnabled(true);

		ImageButton b1 = (ImageButton) findViewById(R.id.pinButton);
		b1.setAlpha(255);
		b1.setEnabled(true);
	}

	private void setPINDisabled() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.pinLayout);
		layout.setEnabled(false);
		layout.setClickable(false);
		layout.setBackgroundColor(getResources().getColor(android.R.color.black));
		TextView t1 = (TextView) findViewById(R.id.pinTextView01);
		t1.setTextColor(Color.DKGRAY);
		t1.setEnabled(false);
		TextView t2 = (TextView) findViewById(R.id.pinTextView02);
		t2.setTextColor(Color.DKGRAY);
		t2.setEnabled(false);

		ImageButton b1 = (ImageButton) findViewById(R.id.pinButton);
		b1.setAlpha(50);
		b1.setEnabled(false);
	}

	/**
	 * Runs on a worker thread, since connecting and the 500 ms pause would block the UI. It sends
	 * a fixed 4-byte command to the stored reader address and reads 7 bytes into a 10-byte buffer.
	 * Every failure path sends an empty MSG_ABOUT.
	 */
	private synchronized void queryFWVer() {
		byte[] data = new byte[10];
		// firmware version query command
		byte[] qCmd = new byte[4];
		qCmd[0] = '\131';
		qCmd[1] = '\021';
		Message msg;
		BluetoothConn bConn = null;
		try
		{
			String btAddr = getInitiator().getValue(1, WPCSCInitiator.PARA_BT_ADDR);
			bConn = new BluetoothConn();
			int res = bConn.connect(btAddr);
			if (res != BluetoothConn.MSG_OK) {
				eventHandler.sendEmptyMessage(MSG_ABOUT);
				return;
			}
			Thread.sleep(500);
			if (bConn.send(qCmd) != BluetoothConn.MSG_OK) {
				bConn.disconnect();
				eventHandler.sendEmptyMessage(MSG_ABOUT);
				return;
			}
			bConn.receive(data, 7);
			bConn.disconnect();
		} catch (Exception e) {
			if (bConn != null) bConn.disconnect();
			eventHandler.sendEmptyMessage(MSG_ABOUT);
			return;
		}
		msg = eventHandler.obtainMessage();
		// A non-zero data[2] means a version is present: data[3] is its length and the bytes from
		// index 4 are printed as unsigned decimals joined by dots. For example, length 3 with
		// bytes 1, 2 and 10 gives "1.2.10"; "& 0xFF" turns byte -1 into 255.
		if (data[2] != 0)
		{
			int len = data[3];
			byte[] tmp = new byte[len];
			System.arraycopy(data, 4, tmp, 0, len);
			String ver = "";
			for (int i = 0; i < len; i++)
			{
				ver += tmp[i] & 0xFF;
				if (i<len-1) ver += ".";
			}
			msg.obj = ver;
			msg.what = MSG_ABOUT;
			eventHandler.sendMessage(msg);
		} else eventHandler.sendEmptyMessage(MSG_ABOUT);
	}
	
	/**
	 * Runs once on the Timer thread. isConnected is raised during the native changePin, so the
	 * receiver meanwhile answers other apps' occupation queries. A zero return then stores the new
	 * PIN in record "1", and a positive update result counts as success.
	 */
	private class RunCheck extends TimerTask {
		String pins = "";
		Timer timer;
		public RunCheck(String pin) {
			pins = pin;
		}
		@Override
		public void run() {
			try {
				if (isSocketOccupied) {
					eventHandler.sendEmptyMessage(MSG_CONN_FAILED);
				}
				else {
					isConnected = true;
					PcscJni pcsc = new PcscJni();
					int ret = pcsc.changePin(0, pins);
					isConnected = false;
					if (ret != 0) eventHandler.sendEmptyMessage(MSG_PIN_CHANGE_FAILED);
					else {
						WPCSCInitiator initiator = getInitiator();
						if (initiator.update("1", WPCSCInitiator.PARA_USR_PIN, pins) > 0)
							eventHandler.sendEmptyMessage(MSG_PIN_CHANGE_OK);
						else eventHandler.sendEmptyMessage(MSG_PIN_CHANGE_FAILED);
					}
				}
			} catch (Exception e) {
				isConnected = false;
				eventHandler.sendEmptyMessage(MSG_PIN_CHANGE_FAILED);
			} finally {
				// Cancelling the timer in finally ends its thread on every path.
				timer.cancel();
			}
		}
	}
	
	/**
	 * Written by the receiver on the UI thread and read by RunCheck on the Timer thread.
	 */
	protected volatile boolean isSocketOccupied =  false;
	
	/**
	 * True only while RunCheck's native PIN change runs; read by the receiver.
	 */
	protected boolean isConnected = false;
	
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){	          
		          int bluetoothState = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
		          
		          if(bluetoothState==BluetoothAdapter.STATE_ON){	        	       	
		        	 if (progress != null && progress.isShowing()) progress.dismiss();		        	
		          }
		        }
			else if (action.equals("com.cht.mpki.broadcast.BTREADER_IO_OCCUPIED")) {
				isSocketOccupied = true;
			} else if (action.equals("com.cht.mpki.broadcast.BTREADER_IO_OCCUPATION")) {
				String pkgName = intent.getStringExtra("PackageName");
				// Replies OCCUPIED only while a PIN change is running and the query comes from
				// another package. This activity's own query starts with its package name and is
				// skipped.
				if (isConnected && (pkgName == null || !pkgName.startsWith(getApplication().getPackageName()))) {
					Intent sendIntent = new Intent("com.cht.mpki.broadcast.BTREADER_IO_OCCUPIED");
					sendIntent.putExtra("PackageName", getApplication().getPackageName());
					sendBroadcast(sendIntent);
				}
			}
		}
	};


}
