/*
 * Shared helper for the WeChat pay and login flow. initCommPay stores the context and WeChat API
 * object that the other methods use, so it or setContext must run first. Data lives in the
 * gx_commpay preferences through SaveData and GetData: OPENID, whose value "-1" means logged out,
 * and a generated DEVICE_ID. getTradeType and isGoQr choose between an in-app order and a
 * scan-to-pay order by whether WeChat is installed. Toasts and the QR dialog are posted to the
 * main looper, so callers on background threads can use them.
 */
package org.guixian.wxpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pp.sdk.WindPPUtil;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONObject;

public class CommPay {

	public enum D_VERSION {
		DV_DEVICEID
	}

	/**
	 * loginCallBackV appends "miz_login.jsp" straight onto this value, so it must already end with
	 * the separator.
	 */
	public static String WEB_HOST = "";
	public static String TIPS_loginBeforePay = "";

	private static Context context;
	private static IWXAPI wxApi;
	private static D_VERSION deviceVersion = D_VERSION.DV_DEVICEID;
	/**
	 * Created when the class loads and bound to the main looper, so every UI step runs on the main
	 * thread whichever thread asked for it.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void setWHost(String host) {
		WEB_HOST = host;
	}

	public static void setContext(Context ctx) {
		context = ctx;
	}

	public static void setDeviceVersion(D_VERSION version) {
		deviceVersion = version;
	}

	public static void initCommPay(Context ctx, IWXAPI api) {
		context = ctx;
		wxApi = api;
	}

	// ANDROID_ID，没有时用一次生成并保存的标识
	public static String getDeviceID() {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id != null && id.length() > 0) return id;
		// The fallback UUID loses its four dashes and keeps 32 hex characters. It is saved, so
		// every later call on a device without ANDROID_ID returns the same value.
		id = GetData(context, "DEVICE_ID", "");
		if (id.length() < 1) {
			id = UUID.randomUUID().toString().replace("-", "");
			SaveData(context, "DEVICE_ID", id);
		}
		return id;
	}

	public static boolean checkWx(boolean showTip) {
		// A null wxApi counts as not installed, so before initCommPay this returns false and, if
		// asked, shows the tip.
		boolean installed = wxApi != null && wxApi.isWXAppInstalled();
		if (!installed && showTip) toast("请先安装微信客户端");
		return installed;
	}

	public static String getTradeType() {
		// Returns a fragment beginning with "&" for appending to an order URL, and never shows the
		// tip.
		return checkWx(false) ? "&trade_type=APP" : "&trade_type=NATIVE";
	}

	// 没有微信时服务器返回扫码订单（codeUrl），弹出二维码
	public static boolean isGoQr(JSONObject json, final Handler handler) {
		JSONObject data = json.optJSONObject("data");
		final String codeUrl = data == null ? "" : data.optString("codeUrl");
		// A missing data object or an empty codeUrl means an ordinary order: it returns false and
		// shows nothing.
		if (codeUrl.length() < 1) return false;
		// True is returned before the dialog exists. The dialog is built later on the main thread
		// and reports through the handler: 6001 for the paid button, 6002 for cancel. It cannot be
		// cancelled, so one of the buttons is the only way out.
		mainHandler.post(new Runnable() {
			public void run() {
				try {
					// Encodes at 400x400 and copies each module into an ARGB bitmap one pixel at a
					// time, black for set modules and white otherwise.
					BitMatrix matrix = new QRCodeWriter().encode(codeUrl, BarcodeFormat.QR_CODE, 400, 400);
					Bitmap bmp = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
					for (int x = 0; x < matrix.getWidth(); x++)
						for (int y = 0; y < matrix.getHeight(); y++)
							bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
					ImageView image = new ImageView(context);
					image.setImageBitmap(bmp);
					new AlertDialog.Builder((Activity) context).setTitle("微信扫码支付").setView(image).setCancelable(false)
							.setPositiveButton("已支付", (d, w) -> handler.sendEmptyMessage(6001))
							.setNegativeButton("取消", (d, w) -> handler.sendEmptyMessage(6002)).show();
				} catch (Exception e) {
					android.util.Log.e("CommPay", "isGoQr: " + e);
				}
			}
		});
		return true;
	}

	public static boolean getLoginBeforePay() {
		return true;
	}

	public static String getStorageOpenid() {
		return GetData(context, "OPENID", "");
	}

	public static boolean isLoginOut() {
		// Only the exact stored value "-1" counts as logged out, so an empty OPENID from a user
		// who never logged in does not.
		return "-1".equals(getStorageOpenid());
	}

	public static void ShowLogingMsg() {
		toast(TIPS_loginBeforePay);
	}

	public static boolean checkSdkPermission() {
		return WindPPUtil.isReceiveYinsi();
	}

	public static void SaveData(Context ctx, String key, String value) {
		// commit blocks until the value is written to the gx_commpay file.
		prefs(ctx).edit().putString(key, value).commit();
	}

	public static String GetData(Context ctx, String key, String def) {
		return prefs(ctx).getString(key, def);
	}

	// 保存 openid，把登录告诉支付服务器，返回服务器的回答（"1" 为会员）
	public static String loginCallBackV(String info, String openId, String pkg, String[] pkgs, String key) {
		// The openid is stored before the network call, so it is kept even when the server gives
		// no answer.
		SaveData(context, "OPENID", openId);
		try {
			// pkgs are comma-joined, and info is URL-encoded as UTF-8 because it carries text such
			// as the nickname.
			String url = WEB_HOST + "miz_login.jsp?Action=wxlogin&openId=" + openId + "&pkg=" + pkg
					+ "&pkgs=" + String.join(",", pkgs) + "&deviceid=" + getDeviceID()
					+ "&info=" + URLEncoder.encode(info, "UTF-8");
			byte[] ret = Util.sendGetToPost(context, url, "loginV", key);
			// A missing reply or any exception both give null. Otherwise the server's bytes are
			// decoded as UTF-8.
			return ret == null ? null : new String(ret, "UTF-8");
		} catch (Exception e) {
			android.util.Log.e("CommPay", "loginCallBackV: " + e);
			return null;
		}
	}

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences("gx_commpay", Context.MODE_PRIVATE);
	}

	private static void toast(final String msg) {
		mainHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			}
		});
	}
}
