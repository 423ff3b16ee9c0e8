/*
 * Base for the app's Robolectric tests. Before each test, freshProcess puts back every static the
 * app keeps: GxPay's activity and init flag, the keys, the privacy and agreement flags and the
 * pending operation. It also resets the servers and the script list, so no test sees another's
 * state. Subclasses call start, optionally login, and then read the scripts the bridge collected.
 * They pump the main looper through await because the app hands results from background threads
 * back to it.
 */
package org.cocos2dx.javascript;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.obvatia.jianBi.Constants;
import com.pp.sdk.WindPPUtil;
import com.pp.sdk.XieYiActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.javascript.pay.GxPay;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.guixian.wxpay.AgreeActivity;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Servers;
import standin.WeChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app as the game does: each test starts a fresh process, the stand-in servers keyed "k3y". */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * This is the same list object the bridge appends to, so clearing it here clears what the app
     * has already sent.
     */
    protected static final List<String> scripts = Cocos2dxJavascriptJavaBridge.scripts;
    protected Application app;
    protected AppActivity activity;

    @Before
    public void freshProcess() throws Exception {
        // appActivity is private, so reflection is the only way to null it.
        Field act = GxPay.class.getDeclaredField("appActivity");
        act.setAccessible(true);
        act.set(null, null);
        GxPay.isInit = false;
        Constants.APP_secret = "";
        Constants.pay_key = "";
        WindPPUtil.pkgname = "";
        WindPPUtil.setIsYinsiCheckInit(false);
        XieYiActivity.receiveXieYi = false;
        AgreeActivity.OPER_TYPE = AgreeActivity.ENUM_OPER_TYPE.OP_NULL.getNumVal();
        WeChat.payAnswersPaid = false;
        scripts.clear();
        Servers.start("k3y");
        Servers.clear();
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the app (with WeChat on the device or not) and answers cc.onNotePkey as the game does. */
    protected void start(boolean withWeChat) throws Exception {
        // WeChat is installed before the activity is built, so it is already present when onCreate
        // runs GxPay.DoInit.
        if (withWeChat) WeChat.install(app);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Answers the key request straight away, then drops the startup scripts so each test sees
        // only its own.
        Constants.msgPkeyToNative("s3cret", "k3y");
        scripts.clear();
    }

    /** Logs in through WeChat as this user and returns the game's cc.onUserBack script. */
    protected String login(Servers.User user) throws Exception {
        GxPay.DoLogin(activity);
        Intent request = WeChat.takeRequest(app);
        assertNotNull("no request reached WeChat", request);
        WeChat.answer(app, request, user);
        return awaitScript("cc.onUserBack(");
    }

    protected String awaitScript(String prefix) {
        // Returns the first matching script, not the latest, so a test expecting a second one
        // clears the list first.
        await(() -> scripts.stream().anyMatch(s -> s.startsWith(prefix)));
        return scripts.stream().filter(s -> s.startsWith(prefix)).findFirst().get();
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each idle, so a condition that never holds fails
            // after about 15 seconds instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Runs the looper for the given time with no condition, letting posted toasts and dialogs
        // appear before a test checks their text or absence.
        await(() -> System.currentTimeMillis() >= end);
    }

    protected static Servers.User xiaoming() {
        return new Servers.User("小明", 1, "广东", "深圳", "CN", "https://img.example/xiaoming.png");
    }

    protected static void assertScripts(String... expected) {
        // Compares the whole list in order, so an extra, missing or duplicated script fails the
        // test.
        assertEquals(List.of(expected), scripts);
    }
}
