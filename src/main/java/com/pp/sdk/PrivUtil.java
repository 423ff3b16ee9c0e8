/*
 * Records acceptance of the agreement in memory only, and WindPPUtil.isReceiveYinsi reads the
 * flag.
 */
package com.pp.sdk;

import android.content.Context;

public class PrivUtil {

	static boolean isReceived = false;

	public static void receiveXieyi(Context ctx) {
		isReceived = true;
	}
}
