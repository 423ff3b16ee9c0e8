/*
 * Holds the package name and the privacy gate. isReceiveYinsi passes while the check is off, and
 * otherwise only after PrivUtil.receiveXieyi has run.
 */
package com.pp.sdk;

import android.content.Context;

public class WindPPUtil {

	public static String pkgname = "";
	// 初始化时是否先检查隐私政策（本版本默认关闭）
	private static boolean isYinsiCheckInit = false;

	public static void getUMengName(Context ctx) {
		pkgname = ctx.getPackageName();
	}

	public static void setIsYinsiCheckInit(boolean b) {
		isYinsiCheckInit = b;
	}

	public static boolean isReceiveYinsi() {
		return !isYinsiCheckInit || PrivUtil.isReceived;
	}
}
