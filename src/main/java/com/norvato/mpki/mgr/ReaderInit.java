/*
 * Shows a Bluetooth reader's address and name and, when confirmed, registers that reader through
 * WPCSCInitiator with the fixed factory PIN before moving on to ProgressActivity. onCreate fills
 * the two text views from intent extras, and onActivityResult can replace the address.
 * OnClickCreateConfig2 reads whatever both views show at click time into the static initArgs array
 * and passes those values on. The static facKey is set in onCreate and is sent only after a
 * successful init.
 */
package com.norvato.mpki.mgr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norvato.wpcsc.mgr.lib.PSCSParameterException;
import com.norvato.wpcsc.mgr.lib.ShowBTForm;
import com.norvato.wpcsc.mgr.lib.WPCSCInitiator;

public class ReaderInit extends Activity {
    /**
     * Intent extra keys that onCreate reads for the reader's address and name.
     */
    protected static final String BT_ADDR = "btaddr";
    protected static final String BT_NAME = "btname";
    private static final String TAG = "Reader ";
    private static byte[] facKey = null;
    private static final String facPIN = "0000";
    /**
     * Static, so every instance shares it; each click refills it as address, PIN, name.
     */
    private static final String[] initArgs = new String[3];
    Button okButton;
    TextView btNView;
    TextView btView;
    private ProgressDialog pDialog = null;
    // placeholder for the 16-byte debug factory key
    private byte[] facKey_Dbg = new byte[16];
    private byte[] facKey_Rel = new byte[16];
    /**
     * Passed to WPCSCInitiator.getInstance; its handleMessage takes no action on any message.
     */
    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setmain);
        String btAddr = getIntent().getStringExtra(BT_ADDR);
        String btName = getIntent().getStringExtra(BT_NAME);
        this.btView = (TextView) findViewById(R.id.text_btaddr);
        this.btNView = (TextView) findViewById(R.id.textReadername);
        // facKey is static, so the array bound by the most recently created instance is the one
        // sent to the initiator.
        facKey = this.facKey_Rel;
        this.btView.setText(btAddr);
        this.btNView.setText(btName);
        this.okButton = (Button) findViewById(R.id.okbutton1);
        this.okButton.setEnabled(false);
        this.okButton.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // Dismissed only when a dialog exists, so onDestroy works whether or not one was shown.
        if (this.pDialog != null) {
            this.pDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the address pick returning RESULT_OK updates the address field.
        if (requestCode == ReaderInitActivity.PICK_BTADDR_REQUEST && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String btAddr = bundle.getString(ShowBTForm.STR_BT_ADDR);
                Toast.makeText(this, "BT_ADDR : " + btAddr, Toast.LENGTH_LONG).show();
                TextView tv = (TextView) findViewById(R.id.text_btaddr);
                tv.setText(btAddr);
            }
        }
    }

    public void OnClickCreateConfig2(View v) {
        WPCSCInitiator initiator = WPCSCInitiator.getInstance(this.eventHandler, getApplicationContext());
        initArgs[0] = this.btView.getText().toString();
        initArgs[1] = facPIN;
        initArgs[2] = this.btNView.getText().toString();
        // Only an empty address is rejected here; an empty name is passed on unchanged.
        if (initArgs[0].equals("")) {
            Toast.makeText(this, R.string.MSG_SETMENU_LENWRONG, Toast.LENGTH_LONG).show();
        } else {
            try {
                // facPIN fills both PIN parameters of init.
                int channelID = initiator.init(initArgs[0], initArgs[1], facPIN, initArgs[2]);
                // Only a positive channel ID gets the factory key.
                if (channelID > 0) {
                    initiator.setByteArrayValue(channelID, WPCSCInitiator.PARA_FAC_KEY, facKey);
                }
            } catch (PSCSParameterException e) {
                // a refused address or name stays on this screen, as an empty address does
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            // Also reached when channelID is zero or negative, so the progress screen opens
            // without the key having been set.
            Intent intent = new Intent();
            intent.setClass(this, ProgressActivity.class);
            startActivity(intent);
            // Finishing removes this screen, so going back from ProgressActivity does not return
            // here.
            finish();
        }
    }

    public void OnClickBack(View v) {
        finish();
    }
}
