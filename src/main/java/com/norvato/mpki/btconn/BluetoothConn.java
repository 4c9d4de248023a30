/*
 * Wraps one RFCOMM client connection to a Bluetooth device, using the serial-port-profile UUID.
 * connect, send and receive report each outcome as an int code instead of throwing. The
 * constructor asks the default adapter to turn on. connect opens the socket. send and receive then
 * open the output and input streams on that socket the first time they need them, and disconnect
 * closes the streams and the socket. Calls must come in that order: send and receive return
 * MSG_NO_SOCKET_OPENED until connect has succeeded. isConnected is set by a successful connect and
 * cleared by disconnect or by a failed stream read or write.
 */
package com.norvato.mpki.btconn;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConn {
	private static final String TAG="BluetoothConn";
	private static final boolean DBG = false;
	
	/**
	 * Result codes for connect, send, receive and disconnect: zero is success and negatives are
	 * failures. When receive succeeds it returns a byte count instead.
	 */
	public static final int MSG_OK = 0;
	public static final int MSG_BT_NOT_INIT = -1;
	public static final int MSG_BT_ADDR_NOT_FOUND = -2;
	public static final int MSG_BT_SOCKET_ESTABLISH_FAILED = -3;
	public static final int MSG_NO_SOCKET_OPENED = -4;
	public static final int MSG_BT_STREAM_ESTABLISH_FAILED = -5;
	public static final int MSG_BT_STREAM_IO_FAILED = -6;
	
	//Status
	public static final int STATUS_INIT_FAILED = -3;
	public static final int STATUS_WAITING_FOR_BT_INIT = -2;
	public static final int STATUS_BT_INITED = 0;
	
	/**
	 * Delay in milliseconds that BatteryActivity waits on its timer before it starts a query.
	 */
	public static final int BLUETOOTH_STARTUP_WAITING_TIME = 200;
	
	// standard SPP uuid id  
	private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); 
	
	/**
	 * Gates connect. It becomes true only after init has run, and connect returns MSG_BT_NOT_INIT
	 * until then.
	 */
	private boolean inited = false;
	private int status = -1; 
    private boolean isConnected = false;
	
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothSocket socket = null;
	private BluetoothDevice device = null;
	private InputStream in = null;
	private OutputStream out = null;
	
	public BluetoothConn()
	{
		init();
	}
	
	private void init()
	{
		// enable() only requests that the adapter turn on and does not wait for it, so the adapter
		// may still be starting when status is set to STATUS_BT_INITED.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		status = -1; 
		if (!mBluetoothAdapter.isEnabled())
			mBluetoothAdapter.enable();
		status = STATUS_BT_INITED; 
		inited = true;
	}
	
	public int connect(String btAddr)
	{
		// Starts as not-found, so if getRemoteDevice returns null the method falls through and
		// returns this code.
		int res = MSG_BT_ADDR_NOT_FOUND;
		
		if (!inited )
			return MSG_BT_NOT_INIT;
		
		// Important: Make sure we are not still in bluetooth discovery mode while connecting 
		if ( mBluetoothAdapter.isDiscovering() )
			mBluetoothAdapter.cancelDiscovery();
 
		// An empty or null address is rejected here. A malformed non-empty one makes
		// getRemoteDevice throw, and the generic catch below turns that into
		// MSG_BT_SOCKET_ESTABLISH_FAILED.
		if (btAddr == null || btAddr.length() == 0)
			return MSG_BT_ADDR_NOT_FOUND;
			
		try {
			device = mBluetoothAdapter.getRemoteDevice(btAddr);
			if ( device != null )
			{
				 // API levels below 10 only offer the secure RFCOMM socket
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1){
				     socket = device.createRfcommSocketToServiceRecord(uuid);
				}
				else
				{
				     // create a socket connection to the server 
					socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
				}
				
				if ( socket == null )
					return MSG_BT_SOCKET_ESTABLISH_FAILED;
				// Blocks until the link is up or throws IOException, which is handled below.
				socket.connect();
				isConnected = true;
				res = MSG_OK;

			}
		} 
		
	
		catch (IOException e) {
			// After a failed connect the socket is closed and cleared, so later send and receive
			// calls return MSG_NO_SOCKET_OPENED.
			if ( socket != null ) {
				try {socket.close();} 
				catch (IOException e1) { 
		    		e1.printStackTrace(); 
				}
				socket = null;
			}
			return MSG_BT_SOCKET_ESTABLISH_FAILED;
		}
		catch(Exception e) {
			return MSG_BT_SOCKET_ESTABLISH_FAILED;
		}
			
		return res;		
	}
    public int disconnect()
    {
    	// The streams are closed before the socket, and any exception is swallowed. Once a socket
    	// existed, the method reports MSG_OK and leaves the connection marked closed.
    	if (socket==null)
    		return MSG_NO_SOCKET_OPENED;
    	try{
	    	if (in != null) { in.close(); in = null; }
	    	if (out != null) { out.close(); out = null; }
	    	socket.close(); socket = null;
    	}
    	catch(Exception e) {
    	}
    	isConnected = false;
    	return MSG_OK;
    }
	
	public int send(byte[] data )
	{
		if (socket == null)
    		return MSG_NO_SOCKET_OPENED  ;
		
		// The output stream is fetched once and reused until disconnect clears it.
		if (out == null)
			try { out = socket.getOutputStream(); } catch(Exception e) { return MSG_BT_STREAM_ESTABLISH_FAILED; }
			
		try { 
			out.write(data); 
		} catch (Exception e) {
			isConnected = false;
			return MSG_BT_STREAM_IO_FAILED; 
		}
		return MSG_OK;
	}
	
	/**
	 * Repeats read until reqLen bytes sit in dataBuf from index 0, blocking meanwhile, and returns
	 * the total. For example, reqLen 6 served by reads of 4 and then 2 returns 6. A null buffer
	 * returns MSG_BT_SOCKET_ESTABLISH_FAILED.
	 */
	public int receive(byte[] dataBuf, int reqLen ) {
 
		int total_rcv=0, read_len=0;
 
		if ( dataBuf == null )
		    return MSG_BT_SOCKET_ESTABLISH_FAILED;

		if ( socket == null )
			return MSG_NO_SOCKET_OPENED;

		if (in == null)
			try {				
				in = socket.getInputStream();
			} catch(Exception e) { 
				return MSG_BT_STREAM_ESTABLISH_FAILED; 
			}
		try {
 
			read_len = in.read(dataBuf,0, reqLen);
			total_rcv = read_len;
			while (total_rcv < reqLen) {
				read_len = in.read(dataBuf,total_rcv,reqLen-total_rcv); 
				total_rcv += read_len;
	    	}
			return total_rcv; 
		} catch (Exception e) {
			isConnected = false;
			return MSG_BT_STREAM_IO_FAILED; 
		}
	}
	
	public int getStatus()
	{
		return status;
	}

	/**
	 * Reports the flag as 1 or 0 rather than as a boolean.
	 */
	public int isConnect() {
		return (this.isConnected ? 1 :0);
	}
    /**
     * Appends each byte as unsigned hex followed by a comma. For example, bytes 0x59 and 0x08 give
     * msg followed by "59,8,".
     */
    @SuppressWarnings("unused")
	private static String showArray(String msg, byte[] indata)
    {
        for (int i = 0; i < indata.length ; i++)
        {
			msg += Integer.toHexString(indata[i]&0x0ff) + ",";
		}
		return msg;
	}
}
