package com.norvato.mpki.mgr;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
