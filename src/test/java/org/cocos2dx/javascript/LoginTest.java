/*
 * Checks the WeChat login path end to end. It covers the scopes requested, the exact onUserBack
 * script with its field order and quoting, and the openid stored and reported to the pay server.
 * It also covers member status, a cancelled login, an expired token and a device without WeChat.
 */
package org.cocos2dx.javascript;

import android.content.Intent;

import org.cocos2dx.javascript.pay.GxPay;
import org.guixian.wxpay.CommPay;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Servers;
import standin.WeChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTest {

    @Test
    public void wechatLoginReachesTheGameWithTheNicknameIntact() throws Exception {
        start(true);
        GxPay.DoLogin(activity);
        Intent request = WeChat.takeRequest(app);
        assertEquals("snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact",
                request.getStringExtra("_wxapi_sendauth_req_scope"));
        Servers.User user = xiaoming();
        WeChat.answer(app, request, user);

        // The expected text fixes field order and spacing; status is '0' because this user is not
        // a member.
        assertEquals("cc.onUserBack({ uid:'' ,deviceid:'" + CommPay.getDeviceID() + "' ,gender:'1' ,openId:'" + user.openid()
                + "' ,nickname:'小明' ,headimg:'https://img.example/xiaoming.png' ,pkg:'com.obvatia.jianBi' ,usertype:'wx' ,status:'0'});",
                awaitScript("cc.onUserBack("));
        assertEquals(user.openid(), CommPay.getStorageOpenid());
        // The login info reaches the server keyed by openid, so the nickname must survive the URL
        // encoding in loginCallBackV.
        assertTrue(Servers.logins.get(user.openid()).contains("nickname:'小明'"));
        assertFalse(GxPay.isHuiyuan());
    }

    @Test
    public void nicknamesReachTheScriptAsTheyAre() throws Exception {
        start(true);
        assertTrue(login(new Servers.User("許", 1, "", "", "CN", "")).contains(",nickname:'許' ,"));
        scripts.clear();
        // A quote in the nickname must reach the script escaped: the Java literal \\' is \' in the
        // script, which keeps the quoted string intact.
        assertTrue(login(new Servers.User("O'Neil", 1, "", "", "CN", "")).contains(",nickname:'O\\'Neil' ,"));
    }

    @Test
    public void cancelledLoginAnswersZero() throws Exception {
        start(true);
        GxPay.DoLogin(activity);
        WeChat.answer(app, WeChat.takeRequest(app), null);
        // A cancelled WeChat answer gives the bare argument 0 instead of a user object.
        assertEquals("cc.onUserBack(0);", awaitScript("cc.onUserBack("));
    }

    @Test
    public void memberLogsInWithStatusOne() throws Exception {
        start(true);
        Servers.User user = xiaoming();
        Servers.addMember(user.openid());
        assertTrue(login(user).endsWith(",status:'1'});"));
        // Member status may be set after the script is sent, so the test waits for it instead of
        // asserting at once.
        await(GxPay::isHuiyuan);
    }

    @Test
    public void expiredTokenIsRefreshed() throws Exception {
        start(true);
        GxPay.DoLogin(activity);
        Servers.User user = xiaoming();
        // Arranges for this user's token to be issued already expired; a nickname still reaching
        // the game shows the refresh path ran.
        Servers.expireOnIssue(user);
        WeChat.answer(app, WeChat.takeRequest(app), user);
        assertTrue(awaitScript("cc.onUserBack(").contains("nickname:'小明'"));
    }

    @Test
    public void withoutWechatAsksToInstallIt() throws Exception {
        start(false);
        GxPay.DoLogin(activity);
        // settle lets the posted toast appear; after that, no intent may have reached WeChat.
        settle(200);
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertNull(WeChat.takeRequest(app));
    }
}
