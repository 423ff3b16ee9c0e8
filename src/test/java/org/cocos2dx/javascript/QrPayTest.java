/*
 * Tests the scan-to-pay path. WeChat is removed after login, so the order goes out as NATIVE and a
 * QR dialog appears instead of a WeChat request. The dialog's buttons then decide the onPayBack
 * value.
 */
package org.cocos2dx.javascript;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.cocos2dx.javascript.pay.GxPay;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Servers;
import standin.WeChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QrPayTest extends AppTest {

    private Servers.User user;

    /** A user who logged in, then WeChat left the device: the order is a QR order. */
    private AlertDialog qrDialog() throws Exception {
        start(true);
        user = xiaoming();
        login(user);
        // Removing WeChat after login makes checkWx false at pay time, which selects the NATIVE
        // trade type.
        shadowOf(app.getPackageManager()).deletePackage(WeChat.PACKAGE);
        scripts.clear();
        GxPay.DoPay(activity);
        settle(100);
        assertEquals("NATIVE", Servers.orders.values().iterator().next().get("trade_type"));
        assertNull(WeChat.takeRequest(app));
        // This is the dialog isGoQr posted; settle has already run the looper, so it exists.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void paidButtonChecksTwiceThenAnswersUnpaid() throws Exception {
        // Tapping paid while the server has no membership still ends with 0.
        qrDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("cc.onPayBack(0);", awaitScript("cc.onPayBack("));
        assertFalse(GxPay.isHuiyuan());
    }

    @Test
    public void memberMeanwhileIsPaid() throws Exception {
        AlertDialog dialog = qrDialog();
        // Membership is added after the dialog appears but before the tap, so the check that
        // follows the tap sees it.
        Servers.addMember(user.openid());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("cc.onPayBack(1);", awaitScript("cc.onPayBack("));
        assertTrue(GxPay.isHuiyuan());
    }

    @Test
    public void cancelAnswersUnpaid() throws Exception {
        // Cancel sends 6002, and the game is told unpaid.
        qrDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("cc.onPayBack(0);", awaitScript("cc.onPayBack("));
    }
}
