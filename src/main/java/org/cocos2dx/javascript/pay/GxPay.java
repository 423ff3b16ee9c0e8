/*
 * Bridges a Cocos2d-x game to the WeChat Open SDK and a payment server for login, membership
 * payment, sharing and account unregistration, and reports each outcome back to the game's
 * JavaScript through cc.* callbacks on the GL thread. DoInit must run first: it stores the
 * activity, and after privacy consent it creates the shared IWXAPI that every sendReq call uses. A
 * payment first checks login and membership on the server, then asks for a prepay order and signs
 * it locally with createSign, or hands off to a QR flow. The QR flow polls membership through
 * messageHandler and processQrPayResult. messageHandler runs on the main looper, so background
 * threads post message codes to it for any UI work.
 */
package org.cocos2dx.javascript.pay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.dting.comm.GxUtil;
import com.pp.sdk.PPLogUtil;
import com.pp.sdk.PrivActivity;
import com.pp.sdk.PrivUtil;
import com.pp.sdk.WindPPUtil;
import com.pp.sdk.XieYiActivity;
import com.obvatia.jianBi.Constants;
import com.obvatia.jianBi.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.guixian.wxpay.AgreeActivity;
import org.guixian.wxpay.CommPay;
import org.guixian.wxpay.Util;
import org.json.JSONObject;

public class GxPay
{
    /**
     * Set only by the first DoInit call that sees it null; every later call and every helper uses
     * this stored activity, not the argument passed to it.
     */
    private static AppActivity appActivity = null;
    /**
     * Stays null until DoInit gets past the privacy check, and is created once, guarded by isInit.
     */
    private static IWXAPI wxApi;

    public static int loginResult = -1;
    public static String playerInfo = "";

    /**
     * Becomes true only after privacy consent, so calls to DoInit made before consent return early
     * and leave a later call free to finish the setup.
     */
    public static boolean isInit = false;

    /**
     * The activity, host, device-id mode and factory-parameter check are set up on every call. The
     * WeChat API registration and the CommPay and unregister-handler setup happen once, and only
     * after consent. Any exception is logged and swallowed, so callers get no failure signal.
     */
    public static void DoInit(AppActivity appActivity)
    {
        try {
            PPLogUtil.i("gxPay.DoInit");
            Util.isLogDebug = PPLogUtil.isIsdebug();
            CommPay.setWHost("https://api.pay-server.example/");
            if (GxPay.appActivity == null) {
                GxPay.appActivity = appActivity;
                CommPay.setContext(appActivity);
                XieYiActivity.getYH_XY_sts(appActivity);
            }
            PrivActivity.PRIV_SDK_TYPE = "WX";
            CommPay.setDeviceVersion(CommPay.D_VERSION.DV_DEVICEID);
            checkFactoryParams();
            if (!WindPPUtil.isReceiveYinsi()) {
                PPLogUtil.i("GxPay.DoInit return .isReceiveYinsi false");
                return;
            }
            // Checked after the consent test on purpose: a call made before consent must not mark
            // the setup as done.
            if (isInit) return;
            isInit = true;
            wxApi = WXAPIFactory.createWXAPI(appActivity, "WX_APP_ID_PLACEHOLDER", true);
            wxApi.registerApp("WX_APP_ID_PLACEHOLDER");
            CommPay.initCommPay(GxPay.appActivity, wxApi);
            GxUtil.SetUnregHandler(unregHandler, GxPay.appActivity);
            PPLogUtil.i("GxPay.DoInit .init over>>");
        } catch (Exception e) {
            PPLogUtil.e("Gxpay.err:" + e.getMessage());
        }
    }

    public static int getIsHw() {
        return 0;
    }

    /**
     * Always returns true, so DoLogin and DoPay never stop at this gate.
     */
    private static boolean isOperationAllowed(int pOperType) {
        return true;
    }

    public static void DoLogin(AppActivity pAct) {
        try {
            if (isOperationAllowed(AgreeActivity.ENUM_OPER_TYPE.OP_LOGIN.getNumVal())) {
                sendLoginAuth(pAct);
            }
        } catch (Exception e) {
            PPLogUtil.e("Gxpay.err:" + e.getMessage());
        }
    }

    /**
     * Can run on a background thread, as checkPremissionBack shows, so tips and toasts are posted
     * to messageHandler as codes 3000 and 6007 rather than shown directly. It makes a blocking
     * status query before it requests an order.
     */
    public static void DoPay(AppActivity pAct)
    {
        try {
            if (CommPay.getLoginBeforePay()) {
                String openId = CommPay.getStorageOpenid();
                PPLogUtil.i("getLoginBeforePay:  openid == " + openId);
                // An open id shorter than five characters counts as not logged in, as does a null
                // one; for example "-1" has length 2 and is rejected.
                if (CommPay.isLoginOut() || openId == null || openId.length() < 5) {
                    Message msgApi = messageHandler.obtainMessage();
                    msgApi.what = 3000;
                    msgApi.sendToTarget();
                    PPLogUtil.i("getLoginBeforePay:  showTips ");
                    return;
                }
            }
            // An existing member is stopped here, before any order is created; only a server reply
            // of exactly "1" blocks the payment.
            int userStatus = getUserStatus();
            PPLogUtil.i("processQrResult.getUserStatus:" + userStatus);
            if (1 == userStatus) {
                Message msgApi = messageHandler.obtainMessage();
                msgApi.what = 6007;
                msgApi.sendToTarget();
                PPLogUtil.i("aready vip ");
                return;
            }

            if (isOperationAllowed(AgreeActivity.ENUM_OPER_TYPE.OP_PAY.getNumVal())) {
                requestPayOrder(pAct);
            }
        } catch (Exception e) {
            PPLogUtil.e("Gxpay.err:" + e.getMessage());
        }
    }

    /**
     * Builds a prepay request URL, signs the server's order data and launches the WeChat app
     * payment. Network, JSON or parse failures are logged and end the flow without calling back to
     * JavaScript.
     */
    private static void requestPayOrder(final AppActivity appActivity) {
        PPLogUtil.i("DoPay pay begin.......");
        // Called with the stored activity, not the parameter, so that wxApi exists before sendReq
        // further down.
        DoInit(GxPay.appActivity);
        // orderNum is the device id, a dash and the epoch time in whole seconds; device "abc" at
        // 1234567 ms gives "abc-1234".
        String payUrl = CommPay.WEB_HOST + "wx_do.jsp?Action=wxprepayiii&totalPrice=" + Constants.wx_pay_price + CommPay.getTradeType()
                + "&orderNum=" + CommPay.getDeviceID() + "-" + System.currentTimeMillis() / 1000
                + "&description=" + Constants.wx_pay_desc + "&partnerid=WX_PARTNER_ID_PLACEHOLDER&pkg="
                + getPackage() + "&comp=" + Constants.comp_name + "&appid=WX_APP_ID_PLACEHOLDER";
        PPLogUtil.i("pre pay url:", payUrl);
        PPLogUtil.i("DoPay  获取订单中...");
        try {
            byte[] byteArray = Util.sendWxPrePost(appActivity, payUrl, Constants.pay_key);

            if (byteArray != null && byteArray.length > 0) {
                String content = new String(byteArray);
                // A reply with one leading colon is accepted by stripping that colon before JSON
                // parsing.
                if (content.startsWith(":")) {
                    content = content.substring(1);
                }
                PPLogUtil.i("get server pay params=" + content);
                JSONObject json = new JSONObject(content);
                PPLogUtil.i("get server pay json=" + json);
                String status = json.getString("stateCode");
                PPLogUtil.i("get server pay stateCode=" + status);
                PPLogUtil.i("get json.has(\"stateCode\")=" + json.has("stateCode"));
                if (json.has("stateCode")) {
                    // If CommPay.isGoQr claims the response (it is given messageHandler), the
                    // payment continues through the QR path and no app payment is sent.
                    if (CommPay.isGoQr(json, messageHandler)) {
                        return;
                    }

                    PayReq request = new PayReq();
                    JSONObject datamsg = json.getJSONObject("data");
                    request.appId = datamsg.getString("appId");
                    request.partnerId = datamsg.getString("partnerId");
                    request.prepayId = datamsg.getString("prepayId");
                    request.nonceStr = datamsg.getString("nonceStr");
                    // The timestamp is made on the device, not taken from the server, so the
                    // signature below has to be computed locally to match it.
                    request.timeStamp = "" + System.currentTimeMillis() / 1000;
                    request.packageValue = datamsg.getString("packageValue");

                    // TreeMap orders the keys, so the signed string always runs appid, noncestr,
                    // package, partnerid, prepayid, timestamp, whatever order they are put in.
                    SortedMap<String, Object> signParams = new TreeMap<String, Object>();
                    signParams.put("appid", request.appId);
                    signParams.put("partnerid", request.partnerId);
                    signParams.put("prepayid", request.prepayId);
                    signParams.put("package", request.packageValue);
                    signParams.put("noncestr", request.nonceStr);
                    signParams.put("timestamp", request.timeStamp);
                    String signString = createSign(signParams);
                    PPLogUtil.i("DoPay  request.sign=" + request.sign);
                    request.sign = signString;
                    PPLogUtil.i("DoPay  req.checkArgs():" + request.checkArgs());
                    PPLogUtil.i("DoPay  正常调起支付...");
                    wxApi.sendReq(request);
                } else {
                    PPLogUtil.i("DoPay  返回错误...");
                    PPLogUtil.d("PAY_GET", "返回错误" + json.getString("desc"));
                }
            } else {
                PPLogUtil.d("PAY_GET", "服务器请求错误");
            }
        } catch (Exception e) {
            e.printStackTrace();
            PPLogUtil.e("PAY_GET", "异常：" + e.getMessage());
        }
    }

    /**
     * Reached through unregHandler message 1. It notifies the server first and then tells
     * JavaScript through cc.onUnregAccBack on the GL thread.
     */
    protected static void unRegSucc() {
        try {
            sendUnRegMsg();
            final String jsCallStr = String.format("cc.onUnregAccBack();");
            Util.LogInfo("GxUtil.unRegSucc..jsCallStr:" + jsCallStr);
            GxPay.appActivity.runOnGLThread(new Runnable()
            {
                @Override
                public void run() {
                    Util.LogInfo("runOnGLThread: jsCallStr == " + jsCallStr);
                    Cocos2dxJavascriptJavaBridge.evalString(jsCallStr);
                }
            });
        } catch (Exception e) {
            Util.LogInfo("GxUtil.err:" + e.getMessage());
        }
    }

    /**
     * Prefers the open id held in GxUtil.OID and falls back to the stored one when that is null or
     * empty. An id of "-1" skips the server call.
     */
    private static void sendUnRegMsg() {
        String openId = GxUtil.OID;
        if (openId == null || openId.length() < 1) openId = CommPay.getStorageOpenid();
        if ("-1".equals(openId)) {
            Util.LogInfo("GxUtil.sendUnRegMsg.OID IS -1:RETURN");
            return;
        }
        String uri = CommPay.WEB_HOST + "test/unreg/accunregii.jsp";
        String pkg = WindPPUtil.pkgname;
        // A missing package name is filled by WindPPUtil.getUMengName, which sets
        // WindPPUtil.pkgname as a side effect.
        if (pkg == null || pkg.length() < 1) {
            WindPPUtil.getUMengName(appActivity);
            pkg = WindPPUtil.pkgname;
        }

        GxUtil.DoUnReg(uri, openId, pkg, Constants.wx_pay_pkg, Constants.comp_name, Constants.pay_key);
    }

    /**
     * Shares an app-page link with a title, description and a 150 by 150 icon thumbnail to the
     * WeChat timeline. It returns early when CommPay.checkWx(true) fails.
     */
    public static void DoShare() {
        PPLogUtil.i("Gx DoShare..");
        DoInit(appActivity);
        try {
            WindPPUtil.setIsYinsiCheckInit(false);
            DoInit(appActivity);
            if (!CommPay.checkWx(true)) return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "https://sj.qq.com/appdetail/com.obvatia.jianBi";
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = "涂色、绘画、简笔画，这里都有！汽车模型、动物世界、海洋热带鱼等";
            msg.description = "涂色、绘画、简笔画，这里都有！汽车模型、动物世界、海洋热带鱼等";

            Bitmap thumb = BitmapFactory.decodeResource(appActivity.getResources(), R.drawable.icon);
            // The full-size decoded icon is recycled once the scaled copy exists; only the scaled
            // bitmap goes to bmpToByteArray.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 150, 150, true);
            thumb.recycle();
            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransactionId("webpage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            wxApi.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
            PPLogUtil.i("Gx DoShare..err:", e.getMessage());
        }
    }

    /**
     * Makes an id that differs on each call by appending the current milliseconds; "webpage" at
     * 1234 ms gives "webpage1234", and a null type gives just "1234".
     */
    private static String buildTransactionId(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : (type + System.currentTimeMillis());
    }

    /**
     * Requests WeChat login authorization; the result comes back outside this class. wxApi must
     * exist, which the DoInit call at the start ensures once consent is given.
     */
    private static void sendLoginAuth(AppActivity pAct) {
        try {
            DoInit(appActivity);
            if (!CommPay.checkWx(true)) return;
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
            req.state = "none";
            wxApi.sendReq(req);
        } catch (Exception e) {
            PPLogUtil.e("Gxpay.err:" + e.getMessage());
        }
    }

    /**
     * Both the app secret and the pay key must be longer than one character. Otherwise the game is
     * told through cc.onNotePkey(), and initialization goes on anyway.
     */
    private static void checkFactoryParams() {
        try {
            if (Constants.APP_secret.length() > 1 && Constants.pay_key.length() > 1) {
                PPLogUtil.i("GxPay.checkFacParm length >1 break;");
                return;
            }
            final String jsCallStr = String.format("cc.onNotePkey();");
            PPLogUtil.i("gxpay.checkFacParm..jsCallStr:" + jsCallStr);
            GxPay.appActivity.runOnGLThread(new Runnable()
            {
                @Override
                public void run() {
                    PPLogUtil.i("runOnGLThread: jsCallStr == " + jsCallStr);
                    Cocos2dxJavascriptJavaBridge.evalString(jsCallStr);
                }
            });
        } catch (Exception e) {
            PPLogUtil.e("Gxpay checkFacParm.err:" + e.getMessage());
        }
    }

    /**
     * Resumes the operation that was waiting for agreement (message 2000) and resets OPER_TYPE to
     * OP_NULL first, so a second call does nothing. Returns true when a pay or login was pending,
     * whether or not it was allowed. A refusal is reported to JavaScript with result 0.
     */
    public static boolean checkPremissionBack() {
        try {
            PPLogUtil.i("gxpay.checkPremissionBack...................AgreeActivity.OPER_TYPE:" + AgreeActivity.OPER_TYPE);
            if (AgreeActivity.ENUM_OPER_TYPE.OP_PAY.getNumVal() == AgreeActivity.OPER_TYPE) {
                AgreeActivity.OPER_TYPE = AgreeActivity.ENUM_OPER_TYPE.OP_NULL.getNumVal();
                if (isAgreedAndAllowed()) {
                    // DoPay makes blocking server requests and this method is reached from the
                    // main-looper handler, so the payment runs on a new thread; login is called
                    // directly because it only sends a WeChat request.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DoPay(appActivity);
                        }

                    }).start();
                } else {
                    DoPayBackJs("0");
                }
                return true;
            } else if (AgreeActivity.ENUM_OPER_TYPE.OP_LOGIN.getNumVal() == AgreeActivity.OPER_TYPE) {
                AgreeActivity.OPER_TYPE = AgreeActivity.ENUM_OPER_TYPE.OP_NULL.getNumVal();
                if (isAgreedAndAllowed()) {
                    DoLogin(appActivity);
                } else {
                    DoUserBackJs("0");
                }
                return true;
            }
        } catch (Exception e) {
            PPLogUtil.e("Gxpay.err:" + e.getMessage());
        }
        return false;
    }

    /**
     * Passes the raw result into the JavaScript call, so "1" becomes cc.onPayBack(1);. A "1" also
     * stores the member flag locally before JavaScript hears of it.
     */
    public static void DoPayBackJs(String result) {
        try {
            if ("1".equals(result)) {
                saveHuiyuan(true);
            }
            final String jsCallStr = String.format("cc.onPayBack(" + result + ");");
            GxPay.appActivity.runOnGLThread(new Runnable()
            {
                @Override
                public void run() {
                    PPLogUtil.i("runOnGLThread: jsCallStr == " + jsCallStr);
                    Cocos2dxJavascriptJavaBridge.evalString(jsCallStr);
                }
            });
        } catch (Exception e) {
            PPLogUtil.e("Gxpay.err:" + e.getMessage());
        }
    }

    /**
     * Sends the login outcome to JavaScript in the form cc.onUserBack(result); with no local state
     * change.
     */
    public static void DoUserBackJs(String result) {
        try {
            final String jsCallStr = String.format("cc.onUserBack(" + result + ");");
            GxPay.appActivity.runOnGLThread(new Runnable()
            {
                @Override
                public void run() {
                    PPLogUtil.i("runOnGLThread: jsCallStr == " + jsCallStr);
                    Cocos2dxJavascriptJavaBridge.evalString(jsCallStr);
                }
            });
        } catch (Exception e) {
            PPLogUtil.e("Gxpay.err:" + e.getMessage());
        }
    }

    /**
     * Bound to the main looper, so activities, toasts and dialogs start on the UI thread whichever
     * thread posted the code. Codes 6001, 6002 and 6003 drive QR polling, 1000 and 1002 open the
     * privacy and agreement screens, 2000 resumes after agreement, and 3000, 6006 and 6007 show
     * user tips.
     */
    private static Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                PPLogUtil.i("gxpay.aHandler...msg.what:" + msg.what);
                switch (msg.what) {
                    case 6001:
                        // start polling the user status after a QR payment
                        qrPayRetries = 2;
                        processQrPayResult(true);
                        break;
                    // Follow-up poll posted by processQrPayResult; unlike 6001 it keeps the
                    // remaining retry count.
                    case 6003:
                        processQrPayResult(true);
                        break;
                    // A single status check with no retry; anything but member status reports 0.
                    case 6002:
                        processQrPayResult(false);
                        break;
                    case 1000:
                        Intent entInt = new Intent(appActivity, PrivActivity.class);
                        appActivity.startActivity(entInt);
                        break;
                    case 1002:
                        Intent xieyiInt = new Intent(appActivity, XieYiActivity.class);
                        appActivity.startActivity(xieyiInt);
                        break;
                    case 2000:
                        // The agreement is saved only when AgreeActivity says it was accepted, but
                        // the pending operation is resumed either way and checkPremissionBack
                        // decides whether it runs.
                        if (AgreeActivity.isReceiveXieYi) {
                            XieYiActivity.saveYH_Xieyi(appActivity, "1");
                            PrivUtil.receiveXieyi(appActivity);
                        }
                        checkPremissionBack();
                        break;

                    case 3000:
                        CommPay.TIPS_loginBeforePay = "为了保障您的会员权益\n请先从首页左上角进入用户中心并登录。";
                        CommPay.ShowLogingMsg();
                        break;
                    case 6006:
                        Toast.makeText(appActivity, "学习平板暂不支持登录,如有其他疑问，请首页右下角联系客服！", Toast.LENGTH_LONG).show();
                        break;
                    case 6007:
                        Toast.makeText(appActivity, "您已经是会员，不能重复支付，请返回首页刷新状态！", Toast.LENGTH_LONG).show();
                        break;
                }
            } catch (Exception e) {
                PPLogUtil.e("Gxpay.err:" + e.getMessage());
            }
        }
    };

    /**
     * Joins the entries as key=value& in sorted key order, skipping null or empty values and any
     * "sign" or "key" entry, then adds key= and the pay key and takes the upper-case MD5 hex. For
     * example {appid=a, noncestr=n} signs "appid=a&noncestr=n&key=" followed by the pay key.
     */
    public static String createSign(SortedMap<String, Object> params) {
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String k = entry.getKey();
            Object v = entry.getValue();
            if (v == null || "".equals(v) || "sign".equals(k) || "key".equals(k)) {
                continue;
            }
            sb.append(k + "=" + v + "&");
        }
        sb.append("key=" + Constants.pay_key);
        String sign = getMessageDigest(sb.toString()).toUpperCase();
        return sign;
    }

    /**
     * Returns lower-case hex with two digits per byte, or null if MD5 is missing; createSign
     * upper-cases the result.
     */
    public static final String getMessageDigest(String buffer) {
        try {
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.update(buffer.getBytes());
            byte[] md = mdTemp.digest();
            StringBuffer strBuf = new StringBuffer("");
            int j = md.length;
            for (int i = 0; i < j; i++) {
                int tmp = md[i];
                // Java bytes are signed, so 256 is added to negatives: byte -1 becomes 255 and
                // prints as "ff".
                if (tmp < 0)
                    tmp += 256;
                // Pads single hex digits, so byte 10 prints as "0a" and not "a", which keeps the
                // string at 32 characters.
                if (tmp < 16)
                    strBuf.append("0");
                strBuf.append(Integer.toHexString(tmp));
            }
            return strBuf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getUserDevice() {
        PPLogUtil.i(" GxPay.getUserDevice2.");
        return CommPay.getDeviceID();
    }

    /**
     * Returns WeChat-independent package naming from WindPPUtil, loading it once when empty; it
     * may still return null or empty if loading fails, since the error is only logged.
     */
    public static String getPackage() {
        String pkg = WindPPUtil.pkgname;
        try {
            if (pkg == null || pkg.length() < 1) {
                WindPPUtil.getUMengName(appActivity);
                pkg = WindPPUtil.pkgname;
            }
        } catch (Exception e) {
            PPLogUtil.e("Gxpay.err:" + e.getMessage());
        }
        return pkg;
    }

    /**
     * Returns 1 only when the SDK permission is granted and the server body is exactly "1", and it
     * stores the member flag in that case. Permission denied, an empty or failed reply, or any
     * other body gives 0. It blocks on the request, so callers run it off the main thread.
     */
    public static int getUserStatus() {
        try {
            if (!CommPay.checkSdkPermission()) {
                PPLogUtil.i(" GxPay.getUserStatus.CommPay.checkSdkPermission()=false");
                return 0;
            }

            String deviceid = CommPay.getDeviceID();
            String pkg = getPackage();
            String openid = CommPay.getStorageOpenid();
            String url = CommPay.WEB_HOST + "miz_login.jsp?Action=getstatus&pkg=" + pkg + "&deviceid=" + deviceid + "&openId=" + openid + "&deviceidnew=";
            PPLogUtil.i(" GxPay.getUserStatus.url=", url);
            byte[] byteArray = Util.sendGetToPost(appActivity, url += "&comp=" + Constants.comp_name, "getstatusV", Constants.pay_key);
            if (byteArray != null && byteArray.length > 0) {
                String res = new String(byteArray);
                PPLogUtil.i(" GxPay.getUserStatus.ret=" + res);
                if ("1".equals(res)) {
                    saveHuiyuan(true);
                    return 1;
                }
            }
        } catch (Exception e) {
            PPLogUtil.e("Gxpay.err:" + e.getMessage());
        }
        return 0;
    }

    /**
     * Only ever writes "1"; a false argument does nothing, so nothing here clears membership.
     */
    public static void saveHuiyuan(boolean isQuery) {
        if (isQuery == false) return;
        CommPay.SaveData(appActivity, "IS_HUIYUAN_STR", "1");
    }

    /**
     * Reads the stored flag with a default of "0", so true means some earlier status query or
     * successful payment saved "1".
     */
    public static boolean isHuiyuan() {
        if ("1".equals(CommPay.GetData(appActivity, "IS_HUIYUAN_STR", "0"))) return true;
        else return false;
    }

    /**
     * Both the SDK permission and the agreement flag on XieYiActivity must hold; an exception
     * counts as not allowed.
     */
    private static boolean isAgreedAndAllowed() {
        try {
            if (CommPay.checkSdkPermission() && XieYiActivity.receiveXieYi) return true;
        } catch (Exception e) {
            PPLogUtil.e("Gxpay.err:" + e.getMessage());
        }
        return false;
    }

    /**
     * Shared between the 6001 and 6003 handler runs; 6001 resets it to 2 and each unsuccessful
     * app-return poll decrements it.
     */
    private static int qrPayRetries = 0;

    /**
     * Runs one status query on a new thread. Member status reports 1 at once, and a false flag
     * reports 0 after that one check. Otherwise a count of 2 gives two checks: the first drops the
     * count to 1, sleeps 4 seconds and posts 6003, and the second drops it to 0 and reports 0.
     */
    public static void processQrPayResult(final boolean isAppQrBack) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PPLogUtil.i("processQrResult.times:" + qrPayRetries);
                        int userStatus = getUserStatus();
                        PPLogUtil.i("processQrResult.getUserStatus:" + userStatus);
                        if (1 == userStatus) {
                            PPLogUtil.i("processQrResult.get status ok");
                            DoPayBackJs("1");
                            return;
                        }

                        if (!isAppQrBack) {
                            DoPayBackJs("0");
                            return;
                        }

                        if ((--qrPayRetries) == 0) {
                            PPLogUtil.i("processQrResult.get status failed");
                            DoPayBackJs("0");
                            return;
                        } else {
                            // The sleep runs on the worker thread, so the main looper stays free
                            // while waiting for the server to record the payment.
                            Thread.sleep(4 * 1000);
                            Message msgApi = messageHandler.obtainMessage();
                            msgApi.what = 6003;
                            msgApi.sendToTarget();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Given to GxUtil in DoInit; message code 1 signals a finished unregistration and triggers
     * unRegSucc on the main thread.
     */
    public static Handler unregHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                PPLogUtil.i("gxpay.unregHandler...msg.what:" + msg.what);
                switch (msg.what) {
                    case 1:
                        unRegSucc();
                        break;
                }
            } catch (Exception e) {
                PPLogUtil.e("Gxpay.err:" + e.getMessage());
            }
        }
    };

    /**
     * Returns "1" for any url without looking at it.
     */
    public static String vipUserCheck(String url) {
        return "1";
    }
}
