package org.cocos2dx.javascript;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dting.comm.GxUtil;

import org.cocos2dx.javascript.pay.GxPay;
import org.guixian.wxpay.CommPay;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UnregTest extends AppTest {

    private Servers.User user;

    /** A logged-in user asks, from the game's thread, to remove the account and answers the dialog. */
    private void removeAnswering(int button) throws Exception {
        Thread game = new Thread(GxUtil::ShowUnregAcc);
        game.start();
        game.join();
        settle(50);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        settle(50);
    }

    private void loggedIn() throws Exception {
        start(true);
        user = xiaoming();
        login(user);
        scripts.clear();
    }

    @Test
    public void yesRemovesTheAccount() throws Exception {
        loggedIn();
        removeAnswering(DialogInterface.BUTTON_POSITIVE);
        assertScripts("cc.onUnregAccBack();");
        await(CommPay::isLoginOut);
        assertTrue(Servers.logins.isEmpty());

        GxPay.DoPay(activity);
        settle(50);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("请先从首页左上角进入用户中心并登录"));
    }

    @Test
    public void noKeepsTheAccount() throws Exception {
        loggedIn();
        removeAnswering(DialogInterface.BUTTON_NEGATIVE);
        assertScripts();
        assertEquals(user.openid(), CommPay.getStorageOpenid());
    }

    @Test
    public void secondRemovalDoesNotCallTheServer() throws Exception {
        loggedIn();
        removeAnswering(DialogInterface.BUTTON_POSITIVE);
        await(CommPay::isLoginOut);
        Servers.logins.put(user.openid(), "again");
        removeAnswering(DialogInterface.BUTTON_POSITIVE);
        settle(300);
        assertScripts("cc.onUnregAccBack();", "cc.onUnregAccBack();");
        assertEquals("again", Servers.logins.get(user.openid()));
    }
}
