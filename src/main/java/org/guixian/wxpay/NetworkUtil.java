/*
 * Fetches a URL off the main thread for callers that continue in a Handler, which tell replies
 * apart by the message what. Connect and read each time out after 10 seconds. On any failure only
 * a log line is written and no message is sent.
 */
package org.guixian.wxpay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {

	// 后台 GET，结果按 ISO-8859-1 读出放到 Bundle "result"，再发消息 what
	public static void sendWxAPI(final Handler handler, final String url, final int what) {
		new Thread() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					// ISO-8859-1 maps each byte to exactly one char, so the receiver can get the
					// exact reply bytes back.
					String result = new String(Util.readAll(conn.getInputStream()), "ISO-8859-1");
					conn.disconnect();
					Message msg = handler.obtainMessage(what);
					Bundle data = new Bundle();
					data.putString("result", result);
					msg.setData(data);
					msg.sendToTarget();
				} catch (Exception e) {
					Log.e("NetworkUtil", "sendWxAPI " + what + ": " + e);
				}
			}
		}.start();
	}
}
