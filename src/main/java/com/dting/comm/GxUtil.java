/*
 * Handles account deletion in three steps. The app first registers a handler and context with
 * SetUnregHandler. ShowUnregAcc then asks the user on the main thread and, on confirm, sends
 * what=1 to that handler. DoUnReg sends the request to the server on a new thread. Both the dialog
 * and DoUnReg use the stored context, so SetUnregHandler must run before either.
 */
package com.dting.comm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.guixian.wxpay.CommPay;
import org.guixian.wxpay.Util;

public class GxUtil {

	public static String OID = "";

	private static Handler unregHandler;
	private static Context context;

	public static void SetUnregHandler(Handler handler, Context ctx) {
		unregHandler = handler;
		context = ctx;
	}

	// 游戏调用的注销入口（任意线程）：确认后给 handler 发 what=1
	public static void ShowUnregAcc() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				new AlertDialog.Builder((Activity) context).setTitle("注销账号")
						.setMessage("注销后账号及会员权益将被删除，确定注销吗？")
						.setPositiveButton("确定", (d, w) -> unregHandler.sendEmptyMessage(1))
						.setNegativeButton("取消", null).show();
			}
		});
	}

	public static void DoUnReg(final String uri, final String openId, final String pkg, final String[] pkgs,
			final String comp, final String key) {
		new Thread() {
			public void run() {
				String url = uri + "?openId=" + openId + "&pkg=" + pkg + "&pkgs=" + String.join(",", pkgs) + "&comp=" + comp;
				byte[] ret = Util.sendGetToPost(context, url, "accunreg", key);
				// The reply is trimmed, and only an exact "1" stores "-1" as OPENID, which
				// CommPay.isLoginOut reads as logged out.
				String answer = ret == null ? null : new String(ret).trim();
				Util.LogInfo("GxUtil.DoUnReg.ret:" + answer);
				if ("1".equals(answer)) {
					CommPay.SaveData(context, "OPENID", "-1");
				}
			}
		}.start();
	}
}
