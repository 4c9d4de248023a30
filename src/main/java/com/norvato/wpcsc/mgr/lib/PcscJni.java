/*
 * Loads the native jnipcsc library once, when the class is first used, and exposes its native
 * smartcard calls to Java.
 */
package com.norvato.wpcsc.mgr.lib;

/**
 * 此 Class 請勿進行任何修改
 *
 */
public class PcscJni{
	static{
		System.loadLibrary("jnipcsc");
	}
	public PcscJni(){}
	
	public native void init();

	public native int initialSmartcardReader();

	public native int changePin(int pinType, String password);

	public native void deinit();
}
