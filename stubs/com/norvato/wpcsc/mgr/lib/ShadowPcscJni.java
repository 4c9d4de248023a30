package com.norvato.wpcsc.mgr.lib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the reader maker's native driver libjnipcsc, which PcscJni loads and which can't be
 * had here. A Robolectric shadow of PcscJni, registered in robolectric.properties for the start
 * and every test: it skips the library load and answers as a present reader does. A test may set
 * answer to play a reader that refuses, or loads to false to play a driver that can't be loaded.
 */
@Implements(PcscJni.class)
public class ShadowPcscJni {
	/** What the reader answers; 0 is success. */
	public static int answer = 0;
	public static boolean loads = true;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected void __constructor__() {
		if (!loads)
			throw new UnsatisfiedLinkError("no jnipcsc");
	}

	@Implementation
	protected int initialSmartcardReader() {
		return answer;
	}

	@Implementation
	protected int changePin(int pinType, String password) {
		return answer;
	}
}
