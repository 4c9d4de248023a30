/*
 * Holds the settings of one BT_CONFIG element as six strings whose getters and setters store and
 * return values unchanged, without checks or defaults, so unset fields stay null.
 */
package com.norvato.wpcsc.xml;

public class Config {
	private String BT_ADDR;
	private String USR_PIN;
	private String FAC_PIN;
	private String BT_NAME;
	/**
	 * The XML handler fills this from the FAC_KEY element, and KEY_FILE_STRING from KEY_FILE.
	 */
	private String FAC_KEY_STRING;
	private String KEY_FILE_STRING;
	public String getBTADDR() {
		return BT_ADDR;
	}
	public void setBTADDR(String bT_ADDR) {
		BT_ADDR = bT_ADDR;
	}
	public String getUSRPIN() {
		return USR_PIN;
	}
	public void setUSRPIN(String uSR_PIN) {
		USR_PIN = uSR_PIN;
	}
	public String getFACPIN() {
		return FAC_PIN;
	}
	public void setFACPIN(String fAC_PIN) {
		FAC_PIN = fAC_PIN;
	}
	public String getBTNAME() {
		return BT_NAME;
	}
	public void setBTNAME(String bT_NAME) {
		BT_NAME = bT_NAME;
	}
	public String getFACKEYSTRING() {
		return FAC_KEY_STRING;
	}
	public void setFACKEYSTRING(String fAC_KEY_STRING) {
		FAC_KEY_STRING = fAC_KEY_STRING;
	}
	public String getKEYFILESTRING() {
		return KEY_FILE_STRING;
	}
	public void setKEYFILESTRING(String kEY_FILE_STRING) {
		KEY_FILE_STRING = kEY_FILE_STRING;
	}
}
