// The README's run: plays the game's part against the app, under Robolectric with the stand-ins of stubs/.
// It starts AppActivity, answers cc.onNotePkey with keys, calls the app's entry for each job and prints
// each script that the app hands the engine.
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import com.dting.comm.GxUtil;
import com.obvatia.jianBi.Constants;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.pay.GxPay;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Servers;
import standin.WeChat;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Index of the next unprinted entry in the bridge's script list. Every until call shares it,
     * so each script is printed exactly once and in order.
     */
    private int printed = 0;

    @Test
    public void play() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The servers get the same key that msgPkeyToNative passes to the app below.
        Servers.start("example-key");
        WeChat.install(app);
        // setup() drives the activity through onCreate, so GxPay.DoInit runs before the run waits
        // for the key request.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Nothing else is sent until the app has asked for its keys.
        until("cc.onNotePkey();");
        Constants.msgPkeyToNative("example-secret", "example-key");

        System.out.println("game: DoLogin, WeChat user 小红");
        GxPay.DoLogin(activity);
        // takeRequest picks up the intent the app sent to WeChat. Answering with a user plays a
        // completed login, while the null answers below play a return with nothing done.
        WeChat.answer(app, WeChat.takeRequest(app), new Servers.User("小红", 2, "浙江", "杭州", "CN", "https://img.example/xiaohong.png"));
        until("cc.onUserBack(");

        System.out.println("game: DoPay, the user leaves WeChat's pay page unpaid");
        GxPay.DoPay(activity);
        WeChat.answer(app, WeChat.takeRequest(app), null);
        until("cc.onPayBack(");

        System.out.println("game: DoShare");
        GxPay.DoShare();
        System.out.println("WeChat answered the share; WXEntryActivity finished: "
                + WeChat.answer(app, WeChat.takeRequest(app), null).isFinishing());

        System.out.println("game: getUserStatus() = " + GxPay.getUserStatus() + ", isHuiyuan() = " + GxPay.isHuiyuan()
                + ", getUserDevice() = " + GxPay.getUserDevice() + ", getPackage() = " + GxPay.getPackage());

        System.out.println("game: ShowUnregAcc, the user confirms");
        GxUtil.ShowUnregAcc();
        // ShowUnregAcc only posts the dialog, so the looper must run before the latest dialog
        // exists to click.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button sends what=1 to the registered handler, and the run ends once the
        // game is told.
        until("cc.onUnregAccBack();");
    }

    /** Runs the main looper, printing each new script, until one starts with the prefix. */
    private void until(String prefix) throws InterruptedException {
        // Tries for at most 15 seconds, idling the main looper every 20 ms so work posted by
        // background threads runs.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            while (printed < Cocos2dxJavascriptJavaBridge.scripts.size()) {
                String script = Cocos2dxJavascriptJavaBridge.scripts.get(printed++);
                System.out.println("engine <- " + script);
                // Returning on the first match leaves any later scripts for the next call, because
                // printed already points past the match.
                if (script.startsWith(prefix)) return;
            }
        }
        // Timing out fails the run and names the prefix it waited for.
        throw new AssertionError("no " + prefix);
    }
}
