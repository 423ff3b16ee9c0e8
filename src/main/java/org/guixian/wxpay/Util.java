/*
 * Network and encoding helpers for the pay code. sendGetToPost turns a GET-style URL into a signed
 * form POST and returns the raw reply, using readAll for the body and md5 for the signature.
 * LogInfo writes debug logs, and bmpToByteArray turns bitmaps into PNG bytes.
 */
package org.guixian.wxpay;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class Util {

	public static boolean isLogDebug = false;

	public static void LogInfo(String msg) {
		// Nothing is logged unless isLogDebug has been set to true; it starts false.
		if (isLogDebug) Log.i("GxPay", msg);
	}

	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect. With needRecycle the bitmap
		// cannot be used after this call.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}

	public static byte[] sendWxPrePost(Context ctx, String url, String key) {
		return sendGetToPost(ctx, url, "wxprepay", key);
	}

	// 把 url 的参数作为表单 POST 到它的路径，带上方法名和签名 sign = MD5(表单 + key)
	public static byte[] sendGetToPost(Context ctx, String url, String method, String key) {
		HttpURLConnection conn = null;
		try {
			int q = url.indexOf('?');
			String body = (q < 0 ? "" : url.substring(q + 1) + "&") + "method=" + method;
			body += "&sign=" + md5(body + key);
			conn = (HttpURLConnection) new URL(q < 0 ? url : url.substring(0, q)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// Any exception yields null, including an HTTP error status, since getInputStream
			// throws for those. Callers read null as no answer.
			return readAll(conn.getInputStream());
		} catch (Exception e) {
			Log.e("GxPay", "sendGetToPost " + url + ": " + e);
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Copies in 4096-byte chunks until read reports end of stream, then closes the stream.
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	static String md5(String s) throws Exception {
		byte[] md = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		// Each digest byte is masked to 0-255 and written as two lowercase hex digits, so MD5's 16
		// bytes give 32 characters.
		for (byte b : md) sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
