/*
 * Lets the user pick a Bluetooth device and optionally bond with it, then returns the device's
 * address and name as result extras and remembers them in shared preferences. onCreate reads the
 * intent flags: the only-pairing flag goes straight to bonding, and otherwise the dialog texts are
 * loaded, the stored device is restored and offered, or a search is proposed. Searches go through
 * the handler's MSG_FIRE_SEARCH, the receiver collects ACTION_FOUND results, and on discovery
 * finished it sends them back as MSG_DEV_LIST to fill the device list dialog. Bonding runs in
 * PairingProcess with a 25 s timeout on the handler, and bond state broadcasts end it. btAddr and
 * btName hold the current choice and are read by saveBTAddrAndFinish.
 */
package com.norvato.wpcsc.mgr.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.norvato.mpki.mgr.R;

import java.util.ArrayList;
import java.util.UUID;

public class ShowBTForm extends Activity
{
	/**
	 * Keys for the result bundle written by saveBTAddrAndFinish; STR_BT_ADDR is also read from the
	 * incoming intent in only-pairing mode.
	 */
	public static final String STR_BT_ADDR = "BT_ADDR";
	public static final String STR_BT_NAME = "BT_NAME";
	
	/**
	 * Intent flags: BOOL_BT_PAIRING makes a chosen device go through bonding before finishing, and
	 * BOOL_ONLY_PAIRING skips every dialog and bonds with the address passed in STR_BT_ADDR.
	 */
	public static final String BOOL_BT_PAIRING  = "PAIRING";
	public static final String BOOL_ONLY_PAIRING = "PAIRINGONLY";
	
	/**
	 * Preference file and keys for the last chosen device; storePrefs writes them and restorePrefs
	 * reads them on the next launch.
	 */
	private final String PREF = "NFC_PREF";
	private final String PREF_BT_ADDR = "NFC_BTADDR";
	private final String PREF_BT_NAME = "NFC_BTNAME";

	/**
	 * Bundle keys for the index-aligned address and name arrays that the receiver passes to the
	 * handler in MSG_DEV_LIST.
	 */
	private static final String TAG_BT_DEV_LIST = "DEV_LIST";

	private static final String TAG_BT_DEV_NAME_LIST = "DEV_NLIST";
	
	private String TAG = "ShowBTDevice";
	private static final boolean DBG = false;
	
	/**
	 * Handler message codes; they share one switch with USER_CANCEL_PAIRING (4) and TRY_RECONNECT
	 * (5), so all four values must stay distinct.
	 */
	private static final int MSG_DEV_LIST = 1;
	private static final int MSG_FIRE_SEARCH = 2;	
	
	/**
	 * 25 000 ms that a bonding attempt may run before mUpdateTimeTask offers a retry; the pairing
	 * request and a completed bond both cancel it.
	 */
	private static final int TRY_TIMEOUT_MS = 1000 * 25;
	
	/**
	 * Label for devices that report no name; restorePrefs also uses it when no name is stored.
	 */
	private final String NO_NAME_DEVICE = "No Name";

	/**
	 * Arrays backing the BLUETOOTH_LIST dialog, filled from MSG_DEV_LIST; entry i of both arrays
	 * describes the same device.
	 */
	private String[] devList = null;
	private String[] devNameList = null;
	/**
	 * Two-entry menu for SELECTION_LIST: index 0 is the stored device and index 1 has an empty
	 * address with the search-again text as its label.
	 */
	private String[] selectionList    = new String[2];
	private String[] selectionNameList = new String[2];
	
	/**
	 * Ids passed to showDialog and handled in onCreateDialog; USER_CANCEL_PAIRING and
	 * TRY_RECONNECT are used as handler message codes instead.
	 */
	private final int BLUETOOTH_LIST = 1;
	private final int SELECTION_LIST = 2;
	private final int NO_BLUETOOTH = 3;
	private final int USER_CANCEL_PAIRING = 4;
	private final int TRY_RECONNECT = 5;
	
	// store & restore default by preference
	ProgressDialog  progress = null;
	/**
	 * Stored device loaded by restorePrefs; while the address stays empty, showStoreDevice
	 * proposes a search instead of the selection menu.
	 */
	private String  defaultBtAddr = "";
	private String  defaultBtName = "";
	
	/**
	 * Dialog texts set in getStringSetting, each from a looked-up resource or a built-in fallback.
	 */
	private String SearchAgain_Msg;
	private String Cancel_Msg;
	private String Try_Again_Msg;
	private String Try_Msg;
	private String Toast_NotFound_Msg;
	private String TryAgain_Dlg_Title;
	
	private String FoundBtListDlg_Title;
	private String SelPrefDlg_Title;
	
	/**
	 * Resource ids looked up by name in the package given to getBTStringInfo, so the host package
	 * supplies the texts.
	 */
	private int	res_id_findbtform_title;
	private int res_id_selprefdlg_title;
	private int res_id_foundbtlistdlg_title;
	private int res_id_progressdlg_msg;
	private int res_id_searchagain_msg;
	private int res_id_cancel_msg;
	private int res_id_try_again_msg;
	private int	res_id_try_msg;
	private int res_id_toast_notfound_msg;
	private int res_id_tryagain_dlg_title;
	
	/**
	 * Current choice, set by the intent or the dialog clicks; saveBTAddrAndFinish returns it and
	 * stores it when both values are non-empty.
	 */
	private String btAddr  = "";
	private String btName  = "";
	/**
	 * Kept so an older list dialog can be removed before showDialog, which forces onCreateDialog
	 * to rebuild it with the latest arrays.
	 */
	Dialog BTListDlg = null;

	/**
	 * Device being bonded, set by PairingProcess; the receiver ignores bond state changes until it
	 * is set.
	 */
	private BluetoothDevice device = null;
	
	/**
	 * Filled during discovery and emptied after each one; the address and the name are appended
	 * together, so indexes match.
	 */
	private ArrayList<String> deviceAddrList;
	private ArrayList<String> deviceNameList = null;
	
	private static final UUID   uuid    = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	BluetoothSocket socket = null;
	
	/**
	 * True when a chosen device must be bonded before the activity finishes.
	 */
	private boolean isPairing = false;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Makes the first STATE_ON broadcast start exactly one search for the life of the activity.
	 */
	private boolean isInitialized = false; 

	/**
	 * Runs when the bond reaches BONDED. Removing the timeout first stops the reconnect dialog
	 * from appearing after success, and in pairing mode the activity then finishes with RESULT_OK.
	 */
	private void handleConnected() 
	{		
		handler.removeCallbacks(mUpdateTimeTask);
		if (progress != null && progress.isShowing())
        {
        	progress.dismiss();
        }
		
		if (isPairing && device != null)
		{
			saveBTAddrAndFinish(RESULT_OK);
		}
	}	
		
	/**
	 * Chooses the start path from the intent extras; the receiver is registered before either path
	 * so discovery and bond broadcasts are caught.
	 */
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.btform);
				
		try
		{
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
						
			isPairing  = getIntent().getBooleanExtra(BOOL_BT_PAIRING, false);
			
		    // Register the BroadcastReceiver
			registerBroadcast(this);
		    
		    // Only-pairing mode takes the address from the intent and bonds right away, without
		    // loading texts or preferences.
		    if (getIntent().getBooleanExtra(BOOL_ONLY_PAIRING, false))
		    {
		    	btAddr  = getIntent().getStringExtra(STR_BT_ADDR);
		    	isPairing = true;
		    	runPairing();
		    }
		    else 
    		{
				String packageName = getPackageName();	
	    		// If the resource lookup fails, the activity finishes with RESULT_OK and whatever
	    		// btAddr and btName hold at that point.
	    		boolean bGetResFileOK = getBTStringInfo(packageName);
	    	
	    		if (!bGetResFileOK)
	    		{
	    			saveBTAddrAndFinish(RESULT_OK);
	    		}
	    		else
	    		{
	    			boolean bGetResStrOK = getStringSetting();
	    			
		    		if(!bGetResStrOK)
		    		{
		    			saveBTAddrAndFinish(RESULT_OK);
		    		}
		    		else
		    		{
			    		// First page, offer the stored device or search for one
			    		restorePrefs();
			        	// The stored device must be restored first, because showStoreDevice
			        	// decides from defaultBtAddr which dialog to show.
			        	showStoreDevice();	    			
		    		}
	    		}
	    		
	    	}
		}
		catch (Exception e) 
		{
		}
	}

	/**
	 * Only delegates; a new intent does not change the current selection.
	 */
	protected void onNewIntent(Intent intent) 
	{		
		super.onNewIntent(intent);
	}

	/**
	 * Called when discovery finishes and before bonding, so no scan is still running while the
	 * bond is made.
	 */
	public void stopScanning()
	{
		if (mBluetoothAdapter.isDiscovering())
		{
			mBluetoothAdapter.cancelDiscovery();
		}
	}

	/**
	 * Dismisses any open progress dialog and unregisters the receiver that onCreate registered.
	 */
	protected void onDestroy()
	{
		if ( handler != null)
		{
			handler = null;
		}
		
   	 	if ( progress != null && progress.isShowing())
        {
			progress.dismiss();
        }
   	 	
		unRegisterBroadcast(this);	
		super.onDestroy();
	}

	/**
	 * Builds each dialog from the fields as they are when showDialog is called. Android caches the
	 * result, so callers remove BLUETOOTH_LIST before showing it again with new arrays.
	 */
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;	
		switch(id) 
		{
		
			case BLUETOOTH_LIST: 
			{
				try
				{
					BTListDlg = new AlertDialog.Builder(this)
					.setTitle(FoundBtListDlg_Title)
					.setItems(devNameList, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// which indexes both aligned arrays, so the address and the name come
							// from the same device.
							btAddr = devList[which];
							btName = devNameList[which];
							
							// An entry with an empty address asks whether to search again instead
							// of returning it.
							if(btAddr == "")
							{
								tryToFindBT(Try_Again_Msg);							
							}
							else
							{
								if(!isPairing)
								{
									saveBTAddrAndFinish(RESULT_OK);
								}
								else
								{
									runPairing();	
								}
							}
						}
					})
					.setNegativeButton(Cancel_Msg, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// Cancel still returns RESULT_OK, with whatever btAddr and btName held
							// before.
							saveBTAddrAndFinish(RESULT_OK);
						}			
					})
					.setPositiveButton(SearchAgain_Msg, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// The progress dialog stays up until the handler's MSG_DEV_LIST
							// dismisses it.
							progress = ProgressDialog.show(ShowBTForm.this, null, 	getText(R.string.MSG_TRY_FIND_BT));
							listDevice();										
						}	
					})				
					.setOnCancelListener(new DialogInterface.OnCancelListener() 
					{
						public void onCancel(DialogInterface dialog) 
						{
							saveBTAddrAndFinish(RESULT_OK);
						}			
					})
					.create();
				} 
				catch (NullPointerException e) 
				{
					
				}
				
				dialog = BTListDlg;
				break;
			}			
			// Offers the stored device or a new search.
			case SELECTION_LIST: 
			{
			 	dialog = new AlertDialog.Builder(this)
	            .setTitle(SelPrefDlg_Title)
	            .setItems(selectionNameList, new DialogInterface.OnClickListener() 
	            {
	                public void onClick(DialogInterface dialog, int which) 
	                {
	                	// Example: index 0 holds the stored address and matches defaultBtAddr, so
	                	// it is chosen; index 1 holds "", which fails the match and starts a
	                	// search.
	                	String selectedItem = selectionList[which];
	                	if(selectedItem.equals(defaultBtAddr))
	                	{
	                		btAddr =  defaultBtAddr;
	                		btName =  defaultBtName;
	                			
	                		if(!isPairing)
	                		{
	                			saveBTAddrAndFinish(RESULT_OK);
	                		}
	                		else
	                		{
	                			runPairing();	
	                		}
	                	}
	                	else
	                	{
							progress = ProgressDialog.show(ShowBTForm.this, null, 	getText(R.string.MSG_TRY_FIND_BT));
							listDevice();	                		
	                	}
	                }
	            })
            	.setOnCancelListener(new DialogInterface.OnCancelListener() 
            	{
            	    public void onCancel(DialogInterface dialog) 
            	    {
            	    	// Backing out of this menu returns RESULT_CANCELED, unlike the device
            	    	// list, whose cancel returns RESULT_OK.
            	    	saveBTAddrAndFinish(RESULT_CANCELED);
            	    }			
            	})
	            .create();
	            break;
			}			
			default:
			{
			    dialog = super.onCreateDialog(id);
			}			
		}
        return dialog;
	}
	
	/**
	 * The cancel message goes to the handler, so backing out of the pairing progress sends
	 * USER_CANCEL_PAIRING and finishes with RESULT_CANCELED.
	 */
	private void showProgressBar()
	{
		progress = new ProgressDialog(this);
		progress.setMessage(getText(R.string.MSG_PAIRING_START));
		
		Message msg = new Message();
		msg.setTarget(handler);
		msg.what = USER_CANCEL_PAIRING;
		
		progress.setCancelMessage(msg);
		progress.setCancelable(true);	
		progress.show();
	}
	
	/**
	 * Yes starts a search with a progress dialog; No finishes with RESULT_OK; backing out finishes
	 * with RESULT_CANCELED.
	 */
	private void tryToFindBT(String strMsg)
	{
		new AlertDialog.Builder(this)
		.setTitle(TryAgain_Dlg_Title)
		.setMessage(strMsg)
		.setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				progress = ProgressDialog.show(ShowBTForm.this, null,  getText(R.string.MSG_TRY_FIND_BT));
				listDevice();										
			}
		})
		.setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();						
				saveBTAddrAndFinish(RESULT_OK);
			}	
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
        	public void onCancel(DialogInterface dialog) 
        	{
        		saveBTAddrAndFinish(RESULT_CANCELED);
        	}			
		})
        .show();			
	}
	
	/**
	 * Closes any search progress, starts bonding on a worker thread, and shows a cancelable
	 * pairing progress dialog that the receiver, the timeout or the user will end.
	 */
	private void runPairing()
	{		
		if (progress != null &&  progress.isShowing())
        {
			progress.dismiss();
        }
		
    	try
    	{
    		Thread.sleep(100);
    	} 
    	catch (InterruptedException e) 
    	{
    		e.printStackTrace();
    	}
		
    	// The worker only starts the bond; its outcome arrives later as bond state broadcasts.
    	new Thread(new PairingProcess()).start();		
    	showProgressBar();	    	
	}
	
	/**
	 * With a stored address it shows the selection menu, first removing any cached list dialog;
	 * without one it asks whether to search.
	 */
	private void showStoreDevice()
	{ 
		if(defaultBtAddr != "")
		{
			if ( BTListDlg != null)
			{
				removeDialog(BLUETOOTH_LIST);
				BTListDlg = null;
			}
			
			showDialog(SELECTION_LIST);
		}
		else
		{
			tryToFindBT(Try_Msg);
		}	
	}
	
	/**
	 * Starts a search through the handler, which calls startDiscovery and creates the result
	 * lists.
	 */
	private void listDevice()
	{
		handler.sendEmptyMessage(MSG_FIRE_SEARCH);
	}
	
	/**
	 * Loads the stored address and name into the default fields and the two-entry selection
	 * arrays; a missing name key yields NO_NAME_DEVICE.
	 */
	private void restorePrefs() 
	{
      // Restore preferences
      SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
      String pref_btaddr = settings.getString(PREF_BT_ADDR, "");
      
      if (pref_btaddr != "" ) 
      {
    	  defaultBtAddr = pref_btaddr;
    	  selectionList[0] = defaultBtAddr;
          selectionList[1] = "";
      }
      
      String pref_btname = settings.getString(PREF_BT_NAME, NO_NAME_DEVICE);
      defaultBtName = pref_btname; 
      if (pref_btname != "" ) 
      {
    	  selectionNameList[0] = defaultBtName;
    	  selectionNameList[1] = SearchAgain_Msg;						
      }
	}
		
	/**
	 * Writes both keys with separate commits so that restorePrefs can offer this device next time.
	 */
	private void storePrefs() 
	{
      // Store preferences
      SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
      settings.edit().putString(PREF_BT_ADDR, btAddr).commit();
      settings.edit().putString(PREF_BT_NAME, btName).commit();
	}
	
	/**
	 * Overwrites both keys with empty strings instead of removing them.
	 */
	private void clearPrefs()
	{
    	  // Clear preferences
        SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
        settings.edit().putString(PREF_BT_ADDR, "").commit();
        settings.edit().putString(PREF_BT_NAME, "").commit();
	}
    
    /**
     * Subscribes to discovery results and end, adapter state, and pairing and bond events, all of
     * which go to mReceiver.
     */
    private void registerBroadcast(Context mContext)
    {
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    	intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);	
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_CANCEL);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mContext.registerReceiver(mReceiver,intentFilter);
    }
    
    private void unRegisterBroadcast(Context mContext)
    {
    	mContext.unregisterReceiver(mReceiver);
    }
  
	/**
	 * The result always carries both keys, even empty ones; preferences are written only when both
	 * the address and the name are set.
	 */
	private void saveBTAddrAndFinish(int result)
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString(STR_BT_ADDR, btAddr);
		bundle.putString(STR_BT_NAME, btName);
		intent.putExtras(bundle);
		setResult(result, intent);
	    if(btAddr !="" && btName != "")
	    { 
	        // Store preferences
	        storePrefs();
		}
		finish();		
	}
	
	/**
	 * Turns Bluetooth broadcasts into handler messages and pairing progress updates.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() 
	{	
	   public void onReceive(Context context, Intent intent) 
	   {
		   String action = intent.getAction();
		  
		   if (BluetoothDevice.ACTION_FOUND.equals(action)) 
		   {
	           // Get the BluetoothDevice object from the Intent
	           BluetoothDevice found = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	           
	           String name = found.getName();
	           
	           // Keeps only devices whose name starts with the fixed prefix in the code; devices
	           // with no name are ignored, and so is everything before MSG_FIRE_SEARCH creates the
	           // lists.
	           if ((name != null) && (deviceAddrList != null) && (name.startsWith("CHT BT-10"))) 
	           {
	                deviceNameList.add(name);                  

	                deviceAddrList.add(found.getAddress());
	           }
		   } 
		   else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) 
		   {
		        // The first time the adapter turns on, a search starts.
		        final int newState = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
		        switch (newState) {
		        case BluetoothAdapter.STATE_ON:
		            if (!isInitialized) {
		                isInitialized = true;
		                handler.sendEmptyMessage(MSG_FIRE_SEARCH);
		            }
		            break;
		        default:
		        	break;
		        }
		   } 
		   else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) 
		   {
		    	   // Copies the collected lists into arrays and clears the lists for the next
		    	   // search. Example: two matches give two-element address and name arrays; no
		    	   // match sends null arrays, which the handler treats as not found.
		    	   stopScanning();
		    	   Message msg = Message.obtain(handler, MSG_DEV_LIST);  
		           Bundle data = msg.getData();
		           data.clear();                    
		           
		           if (deviceAddrList == null) 
		           {
		                 deviceAddrList = new ArrayList<String>();   
		           }
		           
		           if (deviceNameList == null) 
		           {
		                 deviceNameList = new ArrayList<String>();
		           }
		           
		           if (!deviceAddrList.isEmpty()) 
		           {
		                 String[] dev = new String[deviceAddrList.size()];       

		                 for (int i=0;i< dev.length;i++) 
		                 {
		                        dev[i] = deviceAddrList.get(i);
		                 }
		                 
		                 deviceAddrList.clear(); 
		                 data.putStringArray(TAG_BT_DEV_LIST, dev);  

		                 dev = new String[deviceNameList.size()];
		                 for (int i=0;i< dev.length;i++) 
		                 {
		                        dev[i] = deviceNameList.get(i);
		                 }

		                 deviceNameList.clear();
		                 data.putStringArray(TAG_BT_DEV_NAME_LIST, dev);
		           } 
		           else 
		           {
					    data.putStringArray(TAG_BT_DEV_LIST, null);
					    data.putStringArray(TAG_BT_DEV_NAME_LIST, null);
		           }
		           
		           msg.setData(data); // put the device lists in the message
		           handler.sendMessage(msg); //send the message
		   }
		   else if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) 
		   {

		   }
		   else if(action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) 	
		   {
			   // Once the system asks for a PIN the timeout is removed, so a slow PIN entry is not
			   // cut off by the reconnect dialog.
			   handler.removeCallbacks(mUpdateTimeTask);
	       	   progress.setMessage(getText(R.string.MSG_ENTER_PAIRING_PIN));
		   }
		   else if(action.equals(BluetoothDevice.ACTION_PAIRING_CANCEL))
		   {
		   }
		   else if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
		   {
			   // Bond broadcasts for other devices arrive too; only the state of the device being
			   // bonded is checked.
			   if (device == null)
			   {
				   return;
			   }
			   
			   if( device.getBondState() ==  BluetoothDevice.BOND_BONDED) 
			   {
				    handleConnected(); 
			   }
			   
			   else if( device.getBondState() ==  BluetoothDevice.BOND_NONE) 
			   {

					   // BOND_NONE is treated as a failed pairing: the timeout is removed and the
					   // user may retry or give up.
					   progress.dismiss();
					   handler.removeCallbacks(mUpdateTimeTask);
					   
					   new AlertDialog.Builder(ShowBTForm.this)
					   .setTitle(getText(R.string.TITLE_PAIRING_FAILED))
					   .setMessage(getText(R.string.MSG_PAIRING_FAILED))
					   .setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() 
					   {
							public void onClick(DialogInterface dialog, int which) 
							{
								device.cancelBondProcess();
								runPairing();		
							}
					   })
					   .setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener()
					   {
					       	public void onClick(DialogInterface dialog, int which) 
					       	{
					       		// RESULT_FIRST_USER tells the caller that pairing failed, as
					       		// opposed to RESULT_OK or RESULT_CANCELED.
					       		ShowBTForm.this.setResult(Activity.RESULT_FIRST_USER, new Intent());
					       		finish();
							}	
					   })
					   .show();				   
			   }

			   else if( device.getBondState() ==  BluetoothDevice.BOND_BONDING) 
			   {

			   }
		   }  
      }
   };
   
   
   
   /**
    * Worker that starts a bond with btAddr.
    */
   class PairingProcess implements Runnable
   {
      public void run() 
      {
         Looper.prepare();
         // getRemoteDevice only accepts an address with upper-case hex digits, so the choice is
         // normalised first.
         btAddr = btAddr.toUpperCase();
		 stopScanning(); 

	     device = mBluetoothAdapter.getRemoteDevice(btAddr);
		
	     // The timeout is reset on each attempt, so a retry gets the full 25 s.
	     handler.removeCallbacks(mUpdateTimeTask);
		 handler.postDelayed(mUpdateTimeTask, TRY_TIMEOUT_MS);	
		
		 // When createBond refuses because the device is already bonded, the bond is removed and
		 // created again, so the pairing runs anew and produces bond broadcasts.
		 if(!device.createBond())
		 {		
		      if (device.getBondState() == BluetoothDevice.BOND_BONDED)
		      {
		           device.removeBond();
		           device.createBond();
		      }
		 }
      }
   }
     
   // Handles discovery results, search requests and pairing events
   private Handler handler = new Handler() 
   {
      // Runs on the thread that created the activity, so dialogs and toasts can be shown here.
      public void handleMessage(Message msg) 
      {
          //receive the message
          switch (msg.what) 
          {
              // Dismisses the search progress and then shows the found devices or a not-found
              // retry prompt.
              case MSG_DEV_LIST: 
              {
               	   if ( progress != null)
                   {
     	   				progress.dismiss();
                   }
                   
                   Bundle bundle = msg.getData(); //get the message content
                   
                   if (bundle == null) 
                   {
                         break;
                   }
                   
                   devList = bundle.getStringArray(TAG_BT_DEV_LIST); 
                   devNameList = bundle.getStringArray(TAG_BT_DEV_NAME_LIST);                
                   
                   if (devList != null) //If the device list is not empty, display it in a dialog
                   {  
                	    // give devices without a name a placeholder with their address
    					for (int i=0;i<devList.length;i++) 
			   			{
    						// Example: a device with a null or empty name is shown as "No Name"
    						// followed by its address in brackets on a second line.
    						devNameList[i] = (devNameList[i] != "" && devNameList[i] != null && devNameList[i].length() != 0)? devNameList[i] : NO_NAME_DEVICE + "\n[ " + devList[i] + " ]";
			    		}

			    		// Removes the cached dialog so that onCreateDialog rebuilds it from the
			    		// new arrays.
			    		if(BTListDlg != null)
    					{
			    			removeDialog(BLUETOOTH_LIST);
			    			BTListDlg = null;
    					}
			    		
			    		ShowBTForm.this.showDialog(BLUETOOTH_LIST);
                   }
                   else
                   {
      				   // No matches: a short toast, then the question whether to search again.
      				   Toast toast = Toast.makeText(ShowBTForm.this, Toast_NotFound_Msg, Toast.LENGTH_SHORT);

    				   toast.show();
    				   tryToFindBT(Try_Again_Msg);	  
                   } 
                   
                   break;
              }
              
              case MSG_FIRE_SEARCH:
              {
            	     // Bluetooth off refuses the search, which then ends as one that found nothing.
            	     if (!mBluetoothAdapter.startDiscovery())
            	    	 sendEmptyMessage(MSG_DEV_LIST);
                     // create new list
                     if (deviceAddrList == null) 
                     {
                           // Creating the lists also enables collection, because the receiver
                           // skips ACTION_FOUND while the address list is null.
                           deviceAddrList = new ArrayList<String>();
                     }
                     
                     if (deviceNameList == null) 
                     {
                           deviceNameList = new ArrayList<String>();
                     }
            	   break;
              }              
              // Sent by the pairing progress dialog when the user cancels it.
              case USER_CANCEL_PAIRING:
              {
	           	  saveBTAddrAndFinish(RESULT_CANCELED);
             	  break;
              }
              
              // Sent by mUpdateTimeTask after 25 s without an answer; Yes restarts bonding and No
              // finishes with RESULT_FIRST_USER.
              case TRY_RECONNECT : 
              {
     			  new AlertDialog.Builder(ShowBTForm.this)
    	          .setTitle(R.string.TTL_DEVICE_NOT_FOUND)
    	          .setMessage(R.string.MSG_DEVICE_NOT_FOUND)
    	          .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
    	          {
    	          		public void onClick(DialogInterface dialog, int which) 
    	          		{
    	        		    runPairing();    	          		
    	          		}
                  })
    	          .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
                  {
    	          	   public void onClick(DialogInterface dialog, int which) 
    	          	   {
    	          	 		setResult(Activity.RESULT_FIRST_USER, new Intent());
		            	  	finish();
    	          	   }
                  })
                  .show();  	          	   
                  break;
              }
          }
      } 
   };//end Handler
   
   
  /**
   * Acts only if the pairing progress is still showing, that is, if no bond result, PIN request or
   * cancel has closed it.
   */
  private Runnable mUpdateTimeTask = new Runnable() 
  {
      public void run() 
      {
      	if(progress.isShowing())
      	{
    	    progress.dismiss();
    	    handler.sendEmptyMessage(TRY_RECONNECT);
      	}
      }
  };

  
  /**
   * Looks up all text resource ids by name; getIdentifier returns 0 for a missing name, and
   * getStringSetting then hits a NotFoundException for that id.
   */
  protected boolean getBTStringInfo(String defPackage)
  {
  	boolean bGetResourceOK = false;
  	
	Resources res = getResources();
	
	try
	{
      	res_id_findbtform_title = 			res.getIdentifier("findbtform_title", "string", defPackage);
      	res_id_selprefdlg_title = 			res.getIdentifier("selprefdlg_title", "string", defPackage);
      	res_id_foundbtlistdlg_title = 		res.getIdentifier("foundbtlistdlg_title", "string", defPackage);
        res_id_progressdlg_msg = 			res.getIdentifier("progressdlg_msg", "string", defPackage);
        res_id_searchagain_msg = 			res.getIdentifier("searchagain_msg", "string", defPackage);
        res_id_cancel_msg = 				res.getIdentifier("cancel_msg", "string", defPackage);
        res_id_try_again_msg =  			res.getIdentifier("try_again_msg", "string", defPackage);
        res_id_try_msg=  					res.getIdentifier("try_msg", "string", defPackage);
        res_id_toast_notfound_msg = 	 	res.getIdentifier("toast_notfound_msg", "string", defPackage);
        res_id_tryagain_dlg_title = 		res.getIdentifier("tryagain_dlg_title", "string", defPackage); 
        
        bGetResourceOK = true;
	}
	catch(Resources.NotFoundException e)
	{
		bGetResourceOK = false;
	}	
	
	return bGetResourceOK;
  }
  
  /**
   * Each text uses a fixed English fallback when its resource is empty. If a resource is missing,
   * the method sets a RESULT_OK result with a "Reason" extra, finishes, and returns false.
   */
  private boolean getStringSetting()
  {
    boolean bGetStringOK = false;
    	
  	try
  	{
  		SearchAgain_Msg = 		getString(res_id_searchagain_msg).length() == 0? "Search again" : getString(res_id_searchagain_msg);
  	    Cancel_Msg = 			getString(res_id_cancel_msg).length() == 0? "Cancle" : getString(res_id_cancel_msg);
  	    Try_Again_Msg   = 		getString(res_id_try_again_msg).length() == 0? "Try again to find BT device ?" : getString(res_id_try_again_msg);
  	    Try_Msg = 				getString(res_id_try_msg).length() == 0? "Try to find BT device ?" : getString(res_id_try_msg);
  	    Toast_NotFound_Msg =  	getString(res_id_toast_notfound_msg).length() == 0? "Not found any BT device !" : getString(res_id_toast_notfound_msg);
  	    TryAgain_Dlg_Title  = 	getString(res_id_tryagain_dlg_title).length() == 0? "Confirm" : getString(res_id_tryagain_dlg_title);

  	    FoundBtListDlg_Title =  getString(res_id_foundbtlistdlg_title).length() == 0? "Bluetooth device list..." : getString(res_id_foundbtlistdlg_title);
  	    SelPrefDlg_Title =    	getString(res_id_selprefdlg_title).length() == 0? "Bluetooth device " : getString(res_id_selprefdlg_title);    
  	    
  	    
  	    bGetStringOK = true;
  	}
  	catch(Resources.NotFoundException e)
  	{
  		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("Reason", "Please put Resource.xml in the res folder");
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
	    if(btAddr !="" && btName != "")
	    { 
	        // Store preferences
	        storePrefs();
		}
		finish();		
  	}	  
  	
  	return bGetStringOK;
  }

	/**
	 * These lifecycle overrides only delegate to the superclass.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
	    super.onResume();
	}

	@Override
	protected void onStop()
	{
	    super.onStop();		
	}
  
}
