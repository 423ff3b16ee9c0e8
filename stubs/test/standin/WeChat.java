// Stand-in for the WeChat app (package com.tencent.mm) under Robolectric: not rebuilt, only what the
// WeChat SDK checks and what the app's wxapi activities receive. install() registers the package with
// the signing certificate that the SDK's classes hold and the SDK version meta-data; answer() takes the
// request the app sent and answers as WeChat does, through MMessageActV2.send to the app's activity.
// A pay is answered unpaid (errCode -2) unless test code sets payAnswersPaid.
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

public final class WeChat {

    public static final String PACKAGE = "com.tencent.mm";
    /** Set by test code alone: WeChat then answers a pay as paid. */
    public static boolean payAnswersPaid = false;

    public static void install(Application app) throws Exception {
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature((String) cert.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The next request that the app sent to WeChat, or null. */
    public static Intent takeRequest(Application app) {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && PACKAGE.equals(next.getComponent().getPackageName())) return next;
        }
        return null;
    }

    /** Answers the app's request as WeChat does; a login signs in as this user, or is cancelled if none. Returns the activity it reached. */
    public static Activity answer(Application app, Intent request, Servers.User user) throws Exception {
        Bundle req = request.getExtras();
        int type = req.getInt("_wxapi_command_type");
        BaseResp resp;
        String entry = ".wxapi.WXEntryActivity";
        if (type == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp auth = new SendAuth.Resp();
            if (user == null) auth.errCode = -2;
            else auth.code = Servers.newCode(user);
            auth.state = req.getString("_wxapi_sendauth_req_state");
            resp = auth;
        } else if (type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            PayResp pay = new PayResp();
            pay.prepayId = req.getString("_wxapi_payreq_prepayid");
            pay.errCode = payAnswersPaid ? 0 : -2;
            resp = pay;
            entry = ".wxapi.WXPayEntryActivity";
        } else {
            resp = new SendMessageToWX.Resp();
        }
        resp.transaction = req.getString("_wxapi_basereq_transaction");
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + entry;
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        }, args);
        Intent answer = shadowOf(app).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(answer.getComponent().getClassName());
        return Robolectric.buildActivity(cls, answer).setup().get();
    }
}
