/*
 * Shows the privacy text resource as a single TextView filling the screen. Tests read it back as
 * the content frame's first child.
 */
package com.pp.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.obvatia.jianBi.R;

public class PrivActivity extends Activity {

	public static String PRIV_SDK_TYPE = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.priv_text);
		setContentView(text);
	}
}
