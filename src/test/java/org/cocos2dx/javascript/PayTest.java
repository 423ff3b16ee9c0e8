/*
 * Tests DoPay. A logged-in user's order reaches the pay server with price, trade type, order
 * number, package and comp, and the WeChat request carries a sign that createSign reproduces.
 * WeChat's answer becomes onPayBack 0 or 1. Without login, for an existing member or with a
 * refused key, no order is made.
 */
package org.cocos2dx.javascript;

import android.content.Intent;

import com.obvatia.jianBi.Constants;

import java.util.Map;
import java.util.TreeMap;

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

public class PayTest extends AppTest {

    /**
     * Scripts are cleared after login, so the only script left is the pay answer.
     */
    private Intent payLoggedIn() throws Exception {
        start(true);
        login(xiaoming());
        scripts.clear();
        GxPay.DoPay(activity);
        return WeChat.takeRequest(app);
    }

    @Test
    public void unpaidAnswerReachesTheGame() throws Exception {
        Intent pay = payLoggedIn();
        Map<String, String> order = Servers.orders.values().iterator().next();
        assertEquals("16.6", order.get("totalPrice"));
        assertEquals("APP", order.get("trade_type"));
        // The order number begins with the device id followed by a dash.
        assertTrue(order.get("orderNum").startsWith(CommPay.getDeviceID() + "-"));
        assertEquals("com.obvatia.jianBi", order.get("pkg"));
        assertEquals("miz", order.get("comp"));

        // Rebuilds the signed fields from the intent, sorted by name; package is read from the
        // packagevalue extra.
        TreeMap<String, Object> fields = new TreeMap<>();
        for (String k : new String[] {"appid", "partnerid", "prepayid", "noncestr", "timestamp"}) {
            fields.put(k, pay.getStringExtra("_wxapi_payreq_" + k));
        }
        fields.put("package", pay.getStringExtra("_wxapi_payreq_packagevalue"));
        assertEquals(GxPay.createSign(fields), pay.getStringExtra("_wxapi_payreq_sign"));

        WeChat.answer(app, pay, null);
        assertScripts("cc.onPayBack(0);");
        assertFalse(GxPay.isHuiyuan());
    }

    @Test
    public void paidAnswerMakesAMember() throws Exception {
        Intent pay = payLoggedIn();
        // Set before answering, so WeChat's reply reports the order as paid.
        WeChat.payAnswersPaid = true;
        WeChat.answer(app, pay, null);
        assertScripts("cc.onPayBack(1);");
        assertTrue(GxPay.isHuiyuan());
    }

    @Test
    public void withoutLoginShowsTheLoginFirstTip() throws Exception {
        start(true);
        GxPay.DoPay(activity);
        settle(100);
        assertEquals("为了保障您的会员权益\n请先从首页左上角进入用户中心并登录。", ShadowToast.getTextOfLatestToast());
        assertTrue(Servers.orders.isEmpty());
    }

    @Test
    public void memberGetsNoSecondOrder() throws Exception {
        start(true);
        Servers.User user = xiaoming();
        login(user);
        Servers.addMember(user.openid());
        GxPay.DoPay(activity);
        settle(100);
        // An existing member gets a tip instead of a second order.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("您已经是会员"));
        assertTrue(Servers.orders.isEmpty());
    }

    @Test
    public void refusedKeySendsNoPayRequest() throws Exception {
        start(true);
        login(xiaoming());
        // The server refuses this key, so neither an order nor a WeChat request may follow.
        Constants.pay_key = "wrong";
        GxPay.DoPay(activity);
        assertTrue(Servers.orders.isEmpty());
        assertNull(WeChat.takeRequest(app));
    }
}
