/*
 * Stores one Bluetooth device's address, name, two PINs and two key blobs in a one-table SQLite
 * database and returns them by channel ID. A single shared instance, built by getInstance(Handler,
 * Context), owns the inner SQLiteOpenHelper, which opens the database on construction and creates
 * the table on first run. init() validates an address and inserts a row whose channel ID is always
 * 1. getValue, getByteArrayValue, update and setByteArrayValue then read or change text fields and
 * key blobs along separate paths. close() shuts the database and clears the instance.
 */
package com.norvato.wpcsc.mgr.lib;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

public class WPCSCInitiator {
	/*control DEBUG Message*/
	public static final boolean DBG = false;
	
	/*Bluetooth reader status*/
	public static final String RDR_INTENT_CONNECTED						= "com.cht.mpki.broadcast.BTREADER_CONNECTED";
	public static final String RDR_INTENT_UNREGCONIZEDEVICE				= "com.cht.mpki.broadcast.BTREADER_UNREGCONIZEDEVICE";
	public static final String RDR_INTENT_AUTHENFAIL					= "com.cht.mpki.broadcast.BTREADER_AUTHENFAIL";
	public static final String RDR_INTENT_CONNECTFAIL					= "com.cht.mpki.broadcast.BTREADER_CONNECTFAIL";
	public static final String RDR_INTENT_DISCONNECT					= "com.cht.mpki.broadcast.BTREADER_DISCONNECT";
	public static final String RDR_INTENT_IO_OCCUPIED					= "com.cht.mpki.broadcast.BTREADER_IO_OCCUPIED";
	public static final String RDR_INTENT_IO_OCCUPATION					= "com.cht.mpki.broadcast.BTREADER_IO_OCCUPATION";
	
	/*Return status*/
	public static final int MSG_OK 							=  0;
	public static final int MSG_WRITE_FAILED				=  1;
	public static final int MSG_RECORD_NOT_FOUND	    	= -1;
	public static final int MSG_DATA_INVALID 				= -2;

	public static final int PARA_CHANNEL_ID 				=  0;
	public static final int PARA_BT_ADDR 					=  1;
	public static final int PARA_USR_PIN 					=  2;
	public static final int PARA_FAC_PIN 					=  3;
	public static final int PARA_BT_NAME 					=  4;
	public static final int PARA_FAC_KEY 					=  5;
	public static final int PARA_KEY_FILE 					=  6;
	public static final int PARA_LIB_PATH					=  7;
	public static final int PARA_COUNT 						=  7;	// meaning how many elements in fieldName defined below 
	
	/**
	 * Column names in table order: createSQL builds the table from this array, and the PARA_
	 * constants 0 to 6 index both it and the string rows from queryAllString; PARA_LIB_PATH has no
	 * column.
	 */
	private static final String[] fieldName = {"_id","BT_ADDR", "USR_PIN", "FAC_PIN", "BT_NAME", "FAC_KEY", "KEY_FILE"};
	
	/**
	 * _self is both the singleton and the lock for the synchronized blocks below, which throw
	 * NullPointerException once close() has set it to null.
	 */
	private static WPCSCInitiator _self = null;
	private static BTDevListHelper sqlHelper = null;
	private static Context mContext;
	
	//Send an intent according to the result 
	public int sendBroadcast(String action, int result, String Msg) {
		// Needs mContext from an earlier getInstance(Handler, Context); the code goes in extra
		// "result" and the text in "message".
		Intent i = new Intent();
		i.setAction(action);										//action
		i.putExtra("result",result);                                //result
		i.putExtra("message", Msg);                                 //Message
		mContext.sendBroadcast(i);
		return 0;
	}
	
	private WPCSCInitiator(Handler eventHandler, Context context) {

		mContext = context;
		sqlHelper = new BTDevListHelper(mContext, "btDev", null, 1);
	}

	public static WPCSCInitiator getInstance(Handler eventHandler, Context cont) {
		// Later calls return the existing instance and ignore their arguments, so the first
		// context is the one kept.
		if (_self == null) {
			_self = new WPCSCInitiator(eventHandler, cont);
		}
		return _self;
	}
	
	public static WPCSCInitiator getInstance() {
		return _self;
	}

	public int init(String btAddr, String usrPIN, String facPIN, String btName) throws PSCSParameterException {
	
		checkParameter(btAddr, usrPIN, facPIN, btName);
	
		// A known address is refused here; any other second address fails later in createBTDev
		// with -1, because its row would reuse ID 1.
		if(chkIfDecInList(btAddr)){
				throw new PSCSParameterException("The bluetooth address has existed in database");
		}
	
		//After the following processes, it will contain the new channel ID. 
		return  createBTDev(btAddr, btName, usrPIN, facPIN);
	
	}

	public int update(String[] updateVal,byte[] keyFile,byte[] facKey) throws PSCSParameterException{
		/*Check parameters*/
		checkParameter(updateVal[PARA_BT_ADDR], updateVal[PARA_USR_PIN], updateVal[PARA_FAC_PIN], updateVal[PARA_BT_NAME]);
	
		// updateVal needs five entries indexed by PARA_: [0] picks the row and [1] to [4] are
		// written. Each step runs only if the previous one changed a row, the key blobs always go
		// to record 1, and writes already made stay if a later step changes none.
		synchronized (_self) {
			int res = sqlHelper.update(updateVal[PARA_CHANNEL_ID], updateVal);
			if(res > 0){
				res = sqlHelper.update("1", PARA_KEY_FILE, keyFile);
				if(res > 0){
					res = sqlHelper.update("1", PARA_FAC_KEY, facKey);
					if(res > 0){
						return MSG_OK;
					}
				}
			}
		}
	
		return -1;

	}

	public int update(String channelID, int index, String val){
		// index must be 0 to 6, since fieldName has seven entries, so PARA_LIB_PATH (7) throws
		// ArrayIndexOutOfBoundsException; returns the count of rows changed.
		ContentValues values = new ContentValues(1);
		values.put(fieldName[index], val);
		return sqlHelper.update(channelID, values);
	}

	public boolean isRecordExisted(){

		return sqlHelper.getRowCount() > 0;
	}

	/*
	 * Get the record number of the database.
	 * */
	public int getRecordCount(){
		synchronized (_self) {
			return sqlHelper.getRowCount();
		}
	}

	/*Get all data in the database. 
	 * */
	public Cursor getAllData() {
		// Cursor over record 1 only, or null when it is absent; the caller must close it.
		return sqlHelper.queryAllString();
	}	

public int setByteArrayValue(String channelID, ContentValues value){

	synchronized (_self) {
		// Keys of value must be names from fieldName; returns the rows changed, 0 when no row has
		// that ID.
		return sqlHelper.update(channelID, value);
	}
}

public int setByteArrayValue(int channelID,int fieldIndex, byte[] value){

	// The helper writes record 1 whatever channelID holds, so MSG_OK means record 1 exists and -1
	// that it does not.
	if(fieldIndex == PARA_KEY_FILE || fieldIndex == PARA_FAC_KEY){
		synchronized (_self) {
			int res = sqlHelper.update(Integer.toString(channelID), fieldIndex, value);
			return (res > 0) ?	MSG_OK : -1;
		}
	}
	else
		return MSG_DATA_INVALID;
}

public String getValue(int channelID, int paraKey){
	String ret = null;
	// Channel ID 0 is never looked up and yields null, as do keys not listed below such as
	// PARA_FAC_KEY, and the stored keys of a channel that has no row.
	if(channelID != PARA_CHANNEL_ID){
		//Find the value of the specified parameter itme in the database.
		String[] sqlResult = sqlHelper.queryAllString(channelID);
		// PARA_LIB_PATH gets past a missing row, so it yields the fixed string for any nonzero
		// channel.
		if(sqlResult == null && paraKey != PARA_LIB_PATH)
			return ret;
		switch(paraKey){
		case PARA_CHANNEL_ID:
			ret = sqlResult[PARA_CHANNEL_ID];
			break;
		case PARA_BT_ADDR:
			ret = sqlResult[PARA_BT_ADDR];
			break;
		case PARA_USR_PIN:
			ret = sqlResult[PARA_USR_PIN];
			break;
		case PARA_FAC_PIN:
			ret = sqlResult[PARA_FAC_PIN];
			break;
		case PARA_BT_NAME:
			ret = sqlResult[PARA_BT_NAME];
			break;
		case PARA_LIB_PATH:
			ret = "aaa.so";
			break;
		}	
	}
	return ret;
}

public String[] getAllValue(int channelID){
	// Channel 0 gives null; any other channel gives the five-string row, or null when it has no
	// row.
	return (channelID != PARA_CHANNEL_ID) ? sqlHelper.queryAllString(channelID) : null;
}

public byte[] getByteArrayValue(int channelID,int paraKey){

	byte[] fileByte = null;
	Object[] obj = null;
	// queryAllBlob returns {KEY_FILE, FAC_KEY}, both null for a channel with no row; any other
	// paraKey yields null without a query.
	switch(paraKey){
	case PARA_KEY_FILE:
		//File version
		obj = sqlHelper.queryAllBlob(channelID);
		fileByte = (byte[]) obj[0];
		break;
	case PARA_FAC_KEY:
		//factory key version
		obj = sqlHelper.queryAllBlob(channelID);
		fileByte = (byte[]) obj[1];
		break;
	}
	return fileByte;
}

/*Return registered channel list.
 * Return the channel IDs of all records, or null if there is none. */
public int[] getCHIDs(){
	return sqlHelper.queryAllID();
}

public boolean chkIfDecInList(String btAddr) {
	// True when some row's BT_ADDR equals btAddr exactly, since queryChannelID gives -1 when none
	// does.
	return sqlHelper.queryChannelID(btAddr) != -1;

}

/**
 * PINs and name are only checked for null; the address must be 17 characters holding at least one
 * colon, so "00:11:22:33:44:55" passes and "001122334455" fails on its 12 characters.
 */
private void checkParameter(String btAddr, String usrPIN,
		String facPIN, String BTName) throws PSCSParameterException{

	/*Check null*/
	if(btAddr == null || usrPIN == null || facPIN == null || BTName == null)
		throw new PSCSParameterException("Parameter can't be null");
	
	/********Check btAddr*********/
	/*Check the number of charaters*/
	if(btAddr.length() != 17 ){
		throw new PSCSParameterException("The Bluetooth device ID length must be 17 digits");
	}
	/*Check the special characters*/
	if(btAddr.indexOf(":") == -1){
		throw new PSCSParameterException("The Bluetooth device ID should follow the format like xx:xx:xx:xx:xx:xx");
	}
}

private int createBTDev(String btAddr, String BTName, String upin, String facpin) {

    String[] vals = new String[4];
    // Each value sits at its PARA_ index minus one because insert reads input[i - 1] for column
    // fieldName[i]; BT_ADDR (1) goes to vals[0].
    vals[PARA_BT_ADDR-1] = btAddr;
    vals[PARA_BT_NAME-1] = BTName;
    vals[PARA_USR_PIN-1] = upin;
    vals[PARA_FAC_PIN-1] = facpin;
    synchronized (_self) {
        // queryChannelID reads the stored "1" back as the int 1; a failed insert, such as when row
        // 1 already exists, gives -1.
        return sqlHelper.insert(vals) ? sqlHelper.queryChannelID(btAddr) : -1;
    }
}

public void close() {
	sqlHelper.closeDB();
	// sqlHelper keeps the closed helper until getInstance(Handler, Context) builds a new instance
	// and helper.
	_self = null;
}	

public boolean deleteBTDev(String btAddr){
	synchronized (btAddr) {
		// The helper matches the argument against _id, not BT_ADDR, so the stored record is
		// removed by its channel ID such as "1"; true when a row was deleted.
		return sqlHelper.delete(btAddr);
	}
}

private class BTDevListHelper extends SQLiteOpenHelper{

	//Table name
	private static final String BLUETOOTH_TABLE_NAME = "btDev";
	//Database version number
	private static final int DATABASE_VERSION = 2; 
	private SQLiteDatabase db;
	private String BLUETOOTH_TABLE_CREATE = null;

	public BTDevListHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		// On a new database this runs onCreate while the field is still null, so onCreate must use
		// its own parameter.
		db = this.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// BLUETOOTH_TABLE_CREATE stays null until createSQL fills it, so this call must come
		// first.
		createSQL();
		db.execSQL(BLUETOOTH_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs when the version passed to the constructor is above the stored one; every record
		// and key is lost and the table rebuilt empty.
		db.execSQL("DROP TABLE IF EXISTS " + BLUETOOTH_TABLE_NAME);
		onCreate(db);
	}

	public boolean insert(String[] input){
	
		ContentValues values = new ContentValues();
		values.put(fieldName[PARA_CHANNEL_ID], "1");			//Only allow one channel ID to store factory key.
		// fieldName.length - 2 is 5, so i runs 1 to 4 and writes BT_ADDR, USR_PIN, FAC_PIN and
		// BT_NAME from input[0] to input[3]; the blob columns stay null.
		for(int i=1;i < fieldName.length - 2;i++){
			values.put(fieldName[i], input[i - 1]);
		}

		// SQLiteDatabase.insert returns -1 on failure, including a clash on primary key "1", so a
		// second record is refused.
		long l = db.insert(BLUETOOTH_TABLE_NAME, null, values);
		return l > 0;

	}

	public boolean delete(String channelID)
	{
		int l =  db.delete(BLUETOOTH_TABLE_NAME, fieldName[PARA_CHANNEL_ID]+"=?", new String[]{channelID});
		return l > 0;	
	}

	public int getRowCount(){


		String[] columns = {fieldName[PARA_CHANNEL_ID]};
		Cursor cur = db.query(BLUETOOTH_TABLE_NAME, columns, null, null, null, null, null);
		int res = cur.getCount();
		cur.close();
		return res;

	}


	public int queryChannelID(String btAddr){
		int ret = -1;
		String[] columns = {fieldName[PARA_CHANNEL_ID]};
		String where = fieldName[PARA_BT_ADDR] + "=?";
		String[] vals = {btAddr};
		Cursor cur = db.query(BLUETOOTH_TABLE_NAME, columns, where, vals, null, null, null);
		if(cur.getCount() == 0){
			cur.close();
			return ret;
		}else{
			// If several rows share the address, the first one's ID is returned.
			cur.moveToFirst();
			ret = cur.getInt(0);
			cur.close();
		}
		return ret;

	}

	public String[] queryAllString(int channelID){
		    	
		String query = "SELECT * FROM "+BLUETOOTH_TABLE_NAME+" WHERE "+fieldName[PARA_CHANNEL_ID]+"=?;";
		Cursor cur = db.rawQuery(query,new String[]{Integer.toString(channelID)});

		String[] res = null;
		if(cur.getCount() == 0){
			cur.close();
			return res;
		}else{
			cur.moveToFirst();
			//Only the text fields, the key blobs are left out.
			res = new String[5];
			//Put the channel ID here.
			res[PARA_CHANNEL_ID] = String.valueOf(cur.getInt(PARA_CHANNEL_ID));
			// Columns 1 to 4 of SELECT * are the four text fields in PARA_ order; channel 1 gives
			// {"1", address, user PIN, factory PIN, name}.
			for(int i= 1;i < res.length;i++){
				res[i] = cur.getString(i);
			}
			cur.close();
			return res;
		}		
	}
	
	public Cursor queryAllString() {

		String query = "SELECT * FROM "+BLUETOOTH_TABLE_NAME+" WHERE "+fieldName[PARA_CHANNEL_ID]+"=?;";
		// The cursor comes back before its first row, so the caller must move and close it.
		Cursor cur = db.rawQuery(query,new String[]{Integer.toString(1)});

		if (cur.getCount()==0){
			cur.close();
			cur = null;
		}

		return cur;
	}	

	public Object[] queryAllBlob(int channelID){
		String[] columns = {
				fieldName[PARA_FAC_KEY],fieldName[PARA_KEY_FILE]};
		String where = fieldName[PARA_CHANNEL_ID] + "=" + channelID;

		if(!db.isOpen())
		{
			db = this.getWritableDatabase();
		}
		try{
			Cursor cur = db.query(BLUETOOTH_TABLE_NAME, columns, where, null, null, null,null);
			Object[] os = new Object[2];

			// Columns were requested as FAC_KEY, KEY_FILE; reversed here so [0] is the key file.
			// A channel with no row has neither key.
			if(cur.moveToFirst()){
				os[0] = cur.getBlob(1);
				os[1] = cur.getBlob(0);
			}
			cur.close();
			return os;
		}catch(SQLException ex){
			ex.printStackTrace();
		}
		return null;
	}

	public int[] queryAllID(){

		String query = "SELECT "+fieldName[PARA_CHANNEL_ID]+" FROM "+BLUETOOTH_TABLE_NAME+" ;";
		Cursor cur = db.rawQuery(query,null);

		int[] res = null;
		// An empty table gives null, not an empty array; otherwise each row's _id is read as an
		// int in cursor order.
		if(cur.getCount() == 0){
		    cur.close();
		    return res;
		}else{
			cur.moveToFirst();
			res = new int[cur.getCount()];
			for(int i = 0;i< res.length;i++){
			    res[i] = cur.getInt(0);
			    cur.moveToNext();
			}
			cur.close();
		    return res;
		}
	}

	

	/*Update the text fields of the record with the given channel ID*/
	public int update(String channel_ID,String[] updateVal) {

		ContentValues values = new ContentValues();
		// Writes fieldName[1] to [4] from the same slots of updateVal; slot 0 is skipped, the row
		// being chosen by channel_ID.
		for(int i = 1;i < 1 + 4;i++){
			values.put(fieldName[i], updateVal[i]);
		}
		return db.update(BLUETOOTH_TABLE_NAME, values,	fieldName[PARA_CHANNEL_ID]+"=?",new String[]{channel_ID});

	}

	//Write key data into the given field of the record with channel ID "1"
	public int update(String channelID,int index, byte[] keyData) {

		if(db == null || !db.isOpen()){

			db = this.getWritableDatabase();
		}
		ContentValues v = new ContentValues();
		v.put(fieldName[index],keyData);
		return db.update(BLUETOOTH_TABLE_NAME, v, 
				fieldName[PARA_CHANNEL_ID]+"=?", new String[] {"1"});
	}	


	//Update an Obj into db from db
	public int update(String channelID,ContentValues values) {

		return db.update(BLUETOOTH_TABLE_NAME, values, 
				fieldName[PARA_CHANNEL_ID]+"=?", new String[] {channelID});

	}

	public void closeDB(){

		if(this.db != null && db.isOpen()){

			db.close();
		}
	}

	private void createSQL(){

		// Yields "CREATE TABLE btDev (_id TEXT PRIMARY KEY ,BT_ADDR TEXT,USR_PIN TEXT,FAC_PIN
		// TEXT,BT_NAME TEXT,FAC_KEY BLOB,KEY_FILE BLOB);" once the trailing comma is removed
		// below.
		BLUETOOTH_TABLE_CREATE="CREATE TABLE " + BLUETOOTH_TABLE_NAME 
				+ " ("+ fieldName[PARA_CHANNEL_ID] +" TEXT PRIMARY KEY ,";
		for(int i=1;i < fieldName.length;i++){

			if((i != PARA_FAC_KEY && i != PARA_KEY_FILE))
				BLUETOOTH_TABLE_CREATE += fieldName[i] + " TEXT,";
			else
				BLUETOOTH_TABLE_CREATE += fieldName[i] + " BLOB,";
		}

		BLUETOOTH_TABLE_CREATE = BLUETOOTH_TABLE_CREATE.substring(0, BLUETOOTH_TABLE_CREATE.length() - 1);
		BLUETOOTH_TABLE_CREATE +=");";

	}
}
}
