/*
 * Covers what the game can read about membership and the agreement screens. Status comes from the
 * pay server by device id, and the privacy gate holds it at 0 until acceptance. Messages 1000 and
 * 1002 on GxPay's handler open the privacy and agreement screens. checkPremissionBack resumes a
 * pay or login left pending.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pp.sdk.PrivActivity;
import com.pp.sdk.PrivUtil;
import com.pp.sdk.WindPPUtil;
import com.pp.sdk.XieYiActivity;

import java.lang.reflect.Field;

import org.cocos2dx.javascript.pay.GxPay;
import org.guixian.wxpay.AgreeActivity;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.Servers;
import standin.WeChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MembershipTest extends AppTest {

    @Test
    public void statusComesFromThePayServer() throws Exception {
        start(true);
        assertEquals("com.obvatia.jianBi", GxPay.getPackage());
        assertEquals(0, GxPay.getUserStatus());
        assertFalse(GxPay.isHuiyuan());
        // Membership is added after start and the very next query sees it, so status is asked for
        // anew on each call.
        Servers.addMember(GxPay.getUserDevice());
        assertEquals(1, GxPay.getUserStatus());
        assertTrue(GxPay.isHuiyuan());
    }

    @Test
    public void privacyGateAnswersZeroUntilAccepted() throws Exception {
        // The gate is switched on before start, so it is already in force when the app
        // initialises.
        WindPPUtil.setIsYinsiCheckInit(true);
        start(true);
        Servers.addMember(GxPay.getUserDevice());
        // Even a member reads 0 while the agreement has not been accepted.
        assertEquals(0, GxPay.getUserStatus());
        PrivUtil.receiveXieyi(activity);
        assertEquals(1, GxPay.getUserStatus());
    }

    private String screenText(int what) throws Exception {
        // messageHandler is private, so reflection fetches it to send the message directly.
        Field f = GxPay.class.getDeclaredField("messageHandler");
        f.setAccessible(true);
        ((Handler) f.get(null)).sendEmptyMessage(what);
        settle(50);
        // The handler only starts an activity, so the test builds the started screen itself from
        // the recorded intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        Class<?> screen = Class.forName(started.getComponent().getClassName());
        android.app.Activity shown = Robolectric.buildActivity(screen.asSubclass(android.app.Activity.class), started).setup().get();
        // The content frame's first child is the TextView that the screen set as its content view.
        return ((TextView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void screensShowTheirTextAndTheAgreementIsStored() throws Exception {
        start(true);
        assertEquals(app.getString(com.obvatia.jianBi.R.string.priv_text), screenText(1000));
        assertEquals(app.getString(com.obvatia.jianBi.R.string.xieyi_text), screenText(1002));

        XieYiActivity.saveYH_Xieyi(activity, "1");
        // The field is cleared before reloading, so a true result proves getYH_XY_sts read storage
        // rather than the value saveYH_Xieyi had set.
        XieYiActivity.receiveXieYi = false;
        XieYiActivity.getYH_XY_sts(activity);
        assertTrue(XieYiActivity.receiveXieYi);
    }

    @Test
    public void checkPremissionBackResumesWhatWasPending() throws Exception {
        start(true);
        // With nothing pending the method returns false and sends nothing.
        assertFalse(GxPay.checkPremissionBack());

        AgreeActivity.OPER_TYPE = AgreeActivity.ENUM_OPER_TYPE.OP_PAY.getNumVal();
        // A pending pay without a saved agreement is answered unpaid at once. A pending login
        // after saving the agreement sends a real request to WeChat.
        assertTrue(GxPay.checkPremissionBack());
        assertScripts("cc.onPayBack(0);");

        XieYiActivity.saveYH_Xieyi(activity, "1");
        AgreeActivity.OPER_TYPE = AgreeActivity.ENUM_OPER_TYPE.OP_LOGIN.getNumVal();
        assertTrue(GxPay.checkPremissionBack());
        assertNotNull(WeChat.takeRequest(app));
    }
}
