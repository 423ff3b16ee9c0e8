/*
 * Thin wrappers over android.util.Log. The one-argument forms log under the fixed tag PPLog, the
 * two-string i joins its arguments, and the tagged d and e pass the tag through.
 */
package com.pp.sdk;

import android.util.Log;

public class PPLogUtil {

	private static final String TAG = "PPLog";
	private static boolean isdebug = false;

	public static boolean isIsdebug() {
		return isdebug;
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void i(String a, String b) {
		Log.i(TAG, a + b);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
