/*
 * Holds the WeChat app ID, payment settings and price used by the WeChat entry activities.
 * APP_secret and pay_key are the only mutable values, and only msgPkeyToNative writes them at
 * runtime.
 */
package com.obvatia.jianBi;

public class Constants {

	// APP_ID 替换为你的应用从官方网站申请到的合法appId
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	/**
	 * Not final so msgPkeyToNative can replace it; the sign-in token request reads it when a login
	 * response arrives.
	 */
	public static String APP_secret = "";
	
	public static String pay_key = "";
	public static final String pay_key_quavazo = "";
	
	public static final String pay_partnerid = "YOUR_PARTNER_ID";
	public static final String pay_partnerid_quavazo = "YOUR_PARTNER_ID";
	
	public static final float wx_pay_price = 16.6f;
	public static final String  wx_pay_desc = "宝宝画画简笔画-绘画启蒙";
	public static final String  packageName = "com.obvatia.jianBi";
	public static final String[] wx_pay_pkg = new String[0];
	
	public static final int PERMISSIONS_REQUEST_STORAGE = 1; // 获取存储权限
	
	private static final String [] compNames = 
			new String[] {"touch", "miz", "obvatia"};
	/**
	 * Picks index 1 of compNames, so comp_name is "miz".
	 */
	public static final String  comp_name = compNames[1];
	
	
	// 通过微信分享传过来的数据
	public static class ShowMsgActivity {
		public static final String STitle = "showmsg_title";
		public static final String SMessage = "showmsg_message";
		public static final String BAThumbData = "showmsg_thumb_data";
	}
	/**
	 * Assigns APP_secret first, then trims pay_key. A null pay_key throws inside the try, so
	 * APP_secret is already updated while pay_key keeps its old value.
	 */
	public static void msgPkeyToNative(String app_secret, String pay_key) {
		try {			
			Constants.APP_secret = app_secret;
			Constants.pay_key = pay_key.trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
