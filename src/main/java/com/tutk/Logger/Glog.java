package com.tutk.Logger;

import android.util.Log;

/**
 * The library's log, passed on to android.util.Log.
 */
public final class Glog {
	public static void D(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void I(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void E(String tag, String msg) {
		Log.e(tag, msg);
	}
}
