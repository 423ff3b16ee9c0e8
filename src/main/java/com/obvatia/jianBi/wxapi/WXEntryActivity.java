/*
 * Receives WeChat SDK callbacks and runs the sign-in chain that turns an authorization code into a
 * script object describing the user. onResp handles a successful SENDAUTH response by requesting
 * tokens through NetworkUtil.sendWxAPI with step 1. The static MyHandler then advances by step
 * number: 1 stores the tokens, 2 checks them, 3 refreshes them when the check fails, and 4 fetches
 * the profile. The handler and tokens live in static fields, so the chain goes on after the
 * activity finishes, which it does right after dispatching each callback. Results reach script
 * through GxPay.DoUserBackJs, as "0" or the literal built in step 4.
 */
package com.obvatia.jianBi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pp.sdk.PPLogUtil;
import com.obvatia.jianBi.Constants;
import com.obvatia.jianBi.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.cocos2dx.javascript.pay.GxPay;
import org.guixian.wxpay.CommPay;
import org.guixian.wxpay.NetworkUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    /**
     * Log tag used for the error logs in MyHandler's catch blocks.
     */
    private static String tag = "MicroMsg.WXEntryActivity";

    /**
     * Created with no looper argument in onCreate, so it runs on the main thread's looper. It
     * reads and writes only the outer class's static token fields, not any activity instance.
     */
    private static class MyHandler extends Handler {

        public MyHandler(WXEntryActivity m) {
            new WeakReference<WXEntryActivity>(m);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Every getString here throws JSONException when its key is absent, including the
            // unused scope read, and that reports "0" to script.
            case 1: // access_token 请求结果
                PPLogUtil.i("WxEnt.hand:GET_TOKEN");
                try {
                	Bundle bundle = msg.getData();
                    JSONObject jsonObject = new JSONObject(bundle
                            .getString("result"));
                    PPLogUtil.i(" GET_TOKEN.result received");
                    openId = jsonObject.getString("openid");

                    // Both tokens are stored statically because steps 2 and 3 build their request
                    // URLs from them later.
                    accessToken = jsonObject.getString("access_token");
                    refreshToken = jsonObject.getString("refresh_token");
                    String scope = jsonObject.getString("scope");
                    
                    PPLogUtil.i(" GET_TOKEN.openId="+openId );

                    // 第四步：检验授权凭证（access_token）是否有效

                    // check_token接口访问路径
                    String path = String
                            .format("https://api.weixin.qq.com/sns/auth?access_token=%s&openid=%s",
                                    accessToken, openId);
                    // 监测当前access_token是否有效
                    NetworkUtil.sendWxAPI(handler,
                            path, 2);

                } catch (JSONException e) {
                    Log.e(tag,e.getMessage());
                    GxPay.DoUserBackJs("0");
                }
                break;
            // An errcode of 0 goes straight to the profile request (step 4). Any other value
            // refreshes using the stored refreshToken (step 3). A reply without errcode throws
            // JSONException and is logged here.
            case 2: // access_token 校验结果
                PPLogUtil.i("WxEnt.hand:CHECK_TOKEN");
                try {
                	Bundle bundle = msg.getData();	           
                    JSONObject jsonObject = new JSONObject(bundle
                            .getString("result"));
                    PPLogUtil.i(" CHECK_TOKEN.result="+ bundle.getString("result"));
                    // check_token接口说明:
                    // http请求方式: GET 
                    // access_token 调用凭证 
                    // openid 普通用户的标识，对该公众帐号唯一 
                    // errcode 错误码（int） 
                    // errmsg 错误信息 

                    if (jsonObject.getInt("errcode") == 0) {
                        // access_token有效

                        // 拉取用户信息
                        String infoPath = String
                                .format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
                                        accessToken, openId);
                        NetworkUtil.sendWxAPI(handler,
                                infoPath, 4);
                    } else {
                        // access_token无效
                        // 获取新的access_token
                        String refreshTokenPath = String
                                .format("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s",
                                        Constants.APP_ID, refreshToken);
                        NetworkUtil.sendWxAPI(handler,
                                        refreshTokenPath, 3);
                    }
                } catch (JSONException e) {
                    Log.e(tag,e.getMessage());
                }
                break;
            // Overwrites all three static tokens with the refreshed ones and requests the profile
            // directly, without checking the new token again.
            case 3: // 刷新 access_token 的结果
                PPLogUtil.i("WxEnt.hand:REFRESH_TOKEN");
                try {
                	Bundle bundle = msg.getData();	           
                    JSONObject jsonObject = new JSONObject(bundle
                            .getString("result"));
                    PPLogUtil.i(" REFRESH_TOKEN.result received");
                    openId = jsonObject.getString("openid");
                    accessToken = jsonObject.getString("access_token");
                    refreshToken = jsonObject.getString("refresh_token");
                    String scope = jsonObject.getString("scope");

                    // 拉取用户信息
                    String infoPath = String
                            .format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
                                    accessToken, openId);
                    NetworkUtil.sendWxAPI(handler, infoPath,
                            4);
                } catch (JSONException e) {
                    Log.e(tag,e.getMessage());
                    GxPay.DoUserBackJs("0");
                }
                break;
            // Builds the user literal from the profile reply; a missing headimgurl, nickname, sex,
            // province, city or country key reports "0".
            case 4: // 用户信息请求结果
                PPLogUtil.i("WxEnt.hand:GET_INFO");
                try {
                	Bundle bundle = msg.getData();	           
                    JSONObject jsonObject = new JSONObject(bundle
                            .getString("result"));
                    PPLogUtil.i(" GET_INFO.result="+ bundle.getString("result"));
                    // 访问用户信息接口说明
                    // 必须提供的参数 access_token 调用凭证 openid 普通用户的标识，对该公众帐号唯一 

                    // 非敏感返回值说明 
                    // openid 普通用户的标识，对该公众帐号唯一 
                    // nickname 普通用户昵称
                    // sex 普通用户性别，1为男性，2为女性 
                    // province 普通用户个人资料填写的省份 
                    // city 普通用户个人资料填写的城市 
                    // country 国家，如中国为CN 
                    // headimgurl 用户头像 用户没有头像时该项为空
                    // unionid 用户统一标识。针对一个微信开放平台帐号下的应用，同一用户的unionid是唯一的。

                     String headimgurl = jsonObject
                     .getString("headimgurl");
                     // detectCharset returns the first listed charset whose encode and decode
                     // round trip leaves the nickname unchanged.
                     String charset=detectCharset(jsonObject.getString("nickname"));
                     // Re-encodes the nickname in that charset and decodes the bytes as UTF-8. For
                     // ISO-8859-1, which it picks only when every char is at or below U+00FF, each
                     // char becomes one byte. Text that arrived as UTF-8 bytes read one char per
                     // byte is therefore rebuilt.
                     String nickname=new String(jsonObject
                    		 .getString("nickname").getBytes(charset),"utf-8");
                     	
                    String sex = "sex: " + jsonObject.getString("sex");
                    String province = "province: "
                            + jsonObject.getString("province");
                    String city = "city: " + jsonObject.getString("city");
                    String country = "country: "
                            + jsonObject.getString("country");
                    
                    // Builds a JavaScript object literal with single-quoted values, not JSON, e.g.
                    // { uid:'' ,deviceid:'…' ,gender:'1' ,openId:'…' ,nickname:'…' ,headimg:'…'.
                    // It is left open here and closed only on the copy sent to script.
                    String userinfo ="{" + " uid:''";
                    userinfo += " ,deviceid:'"+CommPay.getDeviceID() + "'";
					userinfo += " ,gender:'"+jsonObject.getString("sex")+"'";
					userinfo += " ,openId:'"+WXEntryActivity.openId+"'";
					// Only nickname and headimg pass through jsText; gender, openId and deviceid
					// are inserted as received.
					userinfo += " ,nickname:'"+jsText(nickname)+"'";
					userinfo += " ,headimg:'"+jsText(headimgurl)+"'";
					final String baseInfo = userinfo;
                    		
                    // Runs CommPay.loginCallBackV on a new thread so that call never runs on the
                    // handler's main-thread looper.
                    new Thread(){
    					public void run() {
    						String userinfo1 = baseInfo + " ,pkg:'"+ Constants.packageName +"'";
    	            		userinfo1 += " ,usertype:'wx'";

    	            		// Receives the open literal with comp appended, and without pkg,
    	            		// usertype or status.
    	            		String rets = CommPay.loginCallBackV(baseInfo+" ,comp:'"+Constants.comp_name+"'" , openId, GxPay.getPackage(), Constants.wx_pay_pkg,Constants.pay_key);	
    	            		// Treats a null reply as empty, so status becomes '1' only when the
    	            		// trimmed reply is exactly "1"; any other text, including null, gives
    	            		// '0'.
    	            		if(rets == null)
    	            			rets = "";
    	            		rets = rets.trim();
    	            		if("1".equals(rets)){
    	            			userinfo1 += " ,status:'1'";
    	            			// Called only on the "1" branch; a '0' status saves nothing here.
    	            			GxPay.saveHuiyuan(true);
    	            		}else
    	            			userinfo1 += " ,status:'0'";
    	            		
    	            		// The brace closes the final literal, e.g. …,pkg:'com.obvatia.jianBi'
    	            		// ,usertype:'wx' ,status:'1'}.
    	            		userinfo1 += "}";
    	            		
							GxPay.DoUserBackJs(userinfo1);
    					}
    				}.start();
                   
                } catch (JSONException e) {
                    Log.e(tag,e.getMessage());
                    GxPay.DoUserBackJs("0");
                } catch (UnsupportedEncodingException e) {
                	   Log.e(tag,e.getMessage());
				}
                break;
            default:
                break;
            }

        }
    }
    // 转义后放进脚本里的单引号字符串
    private static String jsText(String text) {
        // Backslashes are escaped first. Escaping them after the quotes would turn it\'s into
        // it\\'s, which ends the script string at the quote. U+2028 and U+2029 are escaped because
        // older JavaScript treats them as line breaks inside string literals.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }
    /**
     * Tries charsets in order and swallows encoding errors. UTF-8 round-trips every well-formed
     * string, so the loop stops by the third entry unless the text holds unpaired surrogates.
     */
    private static String detectCharset(String nickname) {
		String[] charsets=new String[]{"ISO-8859-1","GB2312","UTF-8","GBK","Big5","UTF-16LE", "Shift_JIS", "EUC-JP"};
		for(int i=0;i<charsets.length;i++){
			try {
				if (nickname.equals(new String(nickname.getBytes(charsets[i]),charsets[i]))) {
				    return charsets[i];
				}
			} catch (Exception e) {
			}			
		}
		// Reached only when no charset round-trips the text.
		return "";
	}
    /**
     * Reassigned in every onCreate. Each request takes the handler current when it is sent, and
     * all instances behave the same because they touch only static state.
     */
    private static MyHandler handler ;
    /**
     * Set by steps 1 and 3 and read by steps 2, 3 and 4. It outlives the activity and is shared
     * across sign-ins until overwritten.
     */
    private static String accessToken;
    private static String openId;
    private static String refreshToken;

    private void showMessage(ShowMessageFromWX.Req request) {
        WXMediaMessage wxMsg = request.message;
        WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;

        StringBuffer msg = new StringBuffer(); // 组织一个待显示的消息内容
        msg.append("description: ");
        msg.append(wxMsg.description);
        msg.append("\n");
        msg.append("extInfo: ");
        msg.append(obj.extInfo);
        msg.append("\n");
        msg.append("filePath: ");
        msg.append(obj.filePath);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        PPLogUtil.i("WxEnt.oncreate");

        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, Constants.APP_ID, false);
        // Must be set before handleIntent, because onResp can call sendWxAPI with this handler
        // during that same call.
        handler = new MyHandler(this);
		try {
	        // The SDK parses the launching intent and calls onReq or onResp synchronously.
	        // Exceptions are printed so a bad intent doesn't abort onCreate.
	        api.handleIntent(getIntent(), this);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent before dispatching it, since this activity
        // may be reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        switch (req.getType()) {
        case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
        	PPLogUtil.i("WxEnt.onReq.COMMAND_GETMESSAGE_FROM_WX");
        	handleGetMessage();
        	break;
        case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
        	PPLogUtil.i("WxEnt.onReq.COMMAND_SHOWMESSAGE_FROM_WX");
            ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) req;
            showMessage(showReq);
            break;
        default:
            break;
        }
        // The activity finishes after every request type, including unknown ones.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
    	
    	
        // The chosen string ID is only logged; nothing here shows it to the user.
        int res = R.string.errcode_unknown;
        switch (resp.errCode) {
			case 0:
				res = R.string.errcode_success;
				break;
			
			case -2:
				res = R.string.errcode_cancel;
				break;
			
			case -4:
				res = R.string.errcode_deny;
				break;
			case -5:
				res = R.string.errcode_unsupported;
				break;
			}
            PPLogUtil.i("WxEnt.onResp.result:"+res);
        
            PPLogUtil.i("WxEnt.onResp.resp.getType() code:"+resp.getType());
        
        // Each cast below runs only under its matching command type, so the response class is the
        // expected one.
        if(resp.getType()==ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE){
        	PPLogUtil.i("WxEnt.onResp.resp.getType(): ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE");
        	
			SubscribeMessage.Resp subscribeMsgResp = (SubscribeMessage.Resp) resp;
			String text = String.format("openid=%s\ntemplate_id=%s\nscene=%d\naction=%s\nreserved=%s", subscribeMsgResp.openId, 
					subscribeMsgResp.templateID, subscribeMsgResp.scene, subscribeMsgResp.action, subscribeMsgResp.reserved);
		}
        if(resp.getType()==ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM){
        	PPLogUtil.i("WxEnt.onResp.resp.getType(): ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM");
			WXLaunchMiniProgram.Resp launchMiniProgramResp = (WXLaunchMiniProgram.Resp) resp;
			String text = String.format("openid=%s\nextMsg=%s\nerrStr=%s", 
					launchMiniProgramResp.openId, launchMiniProgramResp.extMsg, launchMiniProgramResp.errStr);
		}  
        if(resp.getType()==ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW){
        	PPLogUtil.i("WxEnt.onResp.resp.getType(): ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW");
			WXOpenBusinessView.Resp launchMiniProgramResp = (WXOpenBusinessView.Resp) resp;
			String text = String.format("openid=%s\nextMsg=%s\nerrStr=%s\nbusinessType=%s", 
					launchMiniProgramResp.openId, launchMiniProgramResp.extMsg, launchMiniProgramResp.errStr,launchMiniProgramResp.businessType);
		}
        if (resp.getType() == ConstantsAPI.COMMAND_OPEN_BUSINESS_WEBVIEW) {
        	PPLogUtil.i("WxEnt.onResp.resp.getType(): ConstantsAPI.COMMAND_OPEN_BUSINESS_WEBVIEW");
			WXOpenBusinessWebview.Resp response = (WXOpenBusinessWebview.Resp)resp;
			String text = String.format("businessType=%d\nresultInfo=%s\nret=%d", response.businessType, response.resultInfo, response.errCode);
		}
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
        	PPLogUtil.i("WxEnt.onResp.resp.getType(): ConstantsAPI.COMMAND_SENDAUTH");
            // Cancel, deny or any other nonzero code leaves no auth code. It reports "0" and
            // returns early, skipping the second finish below.
            if (resp.errCode != 0) {
                // 用户取消或拒绝授权：没有 code
                GxPay.DoUserBackJs("0");
                finish();
                return;
            }
            // 接收用户同意之后的code
            final String code = ((SendAuth.Resp) resp).code;
            // APP_secret must already be set through Constants.msgPkeyToNative, since it is read
            // at this moment.
            String codeRequest = String
                    .format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                            Constants.APP_ID, Constants.APP_secret, code);
            // Step 1 of the handler chain handles the token reply after this activity has
            // finished.
            NetworkUtil.sendWxAPI(handler,codeRequest, 1);
        }
        
        // Finishes for every response type; the static handler keeps running any request already
        // sent.
        finish();
    }

    private void handleGetMessage() {
    	
    }
}
