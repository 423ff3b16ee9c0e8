/*
 * Receives the WeChat payment result and reports it to script through GxPay.DoPayBackJs, "1" for
 * errCode 0 and "0" otherwise. The SDK delivers intents from onCreate and onNewIntent to onReq or
 * onResp. Only a pay-type response closes the activity.
 */
package com.obvatia.jianBi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obvatia.jianBi.Constants;
import com.obvatia.jianBi.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.javascript.pay.GxPay;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(" WXPayEntryActivity", "WXPayEntryActivity , onCreate ");
		

    	super.onCreate(savedInstanceState);
    	
    	// Shows the pay_result layout while the callback is processed.
    	setContentView(R.layout.pay_result);
    	
    	api = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
        // Dispatches the launching intent to onReq or onResp synchronously; unlike the sign-in
        // activity, exceptions are not caught here.
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Updates getIntent to the new intent before the SDK reads it.
		setIntent(intent);
	        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.d(" WXPayEntryActivity", "onPay , onReq ");
	}

	@Override
	public void onResp(BaseResp resp) {
		
		Log.d(" WXPayEntryActivity", "onPayFinish, errCode = " + resp.errCode);
		Log.d(" WXPayEntryActivity", "onPayFinish, errStr = " + resp.errStr);
		Log.d(" WXPayEntryActivity", "onPayFinish, openId = " + resp.openId);
		Log.d(" WXPayEntryActivity", "onPayFinish, transaction = " + resp.transaction);
		
		// Responses of other types are only logged and leave the activity open.
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			if(resp.errCode==0){
				//支付成功
				GxPay.DoPayBackJs("1");
			}else{
				//支付失败
				GxPay.DoPayBackJs("0");
			}    
        	// Finishes after either outcome has been sent to script.
        	finish();   
		}
		
		
	}
}
