/*
 * Shows the user-agreement text and keeps the user's acceptance. saveYH_Xieyi writes the status to
 * the pp_xieyi preferences and sets receiveXieYi at once, while getYH_XY_sts reloads the flag from
 * storage.
 */
package com.pp.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.obvatia.jianBi.R;

public class XieYiActivity extends Activity {

	public static boolean receiveXieYi = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.xieyi_text);
		setContentView(text);
	}

	public static void getYH_XY_sts(Context ctx) {
		// A missing entry reads as "0", so only a stored "1" counts as accepted.
		receiveXieYi = "1".equals(ctx.getSharedPreferences("pp_xieyi", Context.MODE_PRIVATE).getString("YH_XY", "0"));
	}

	public static void saveYH_Xieyi(Context ctx, String sts) {
		ctx.getSharedPreferences("pp_xieyi", Context.MODE_PRIVATE).edit().putString("YH_XY", sts).commit();
		// commit blocks until the value is written, and the static flag then matches what was
		// stored.
		receiveXieYi = "1".equals(sts);
	}
}
