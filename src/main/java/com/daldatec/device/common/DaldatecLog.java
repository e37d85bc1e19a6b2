/*
 * Forwards debug, error and info messages to android.util.Log under the caller's tag. Only the
 * one-argument info call uses the fixed tag Daldatec.
 */
package com.daldatec.device.common;

import android.util.Log;

/**
 * Logging of the dock protocol classes, over android.util.Log.
 */
public class DaldatecLog {

	private static final String TAG = "Daldatec";

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}
}
