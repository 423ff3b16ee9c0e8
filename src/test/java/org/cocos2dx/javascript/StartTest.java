package org.cocos2dx.javascript;

import com.obvatia.jianBi.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTest {

    @Test
    public void asksTheGameForKeysUntilItGivesThem() {
        Robolectric.buildActivity(AppActivity.class).setup();
        assertScripts("cc.onNotePkey();");

        Constants.msgPkeyToNative("s3cret", " k3y ");
        assertEquals("k3y", Constants.pay_key);
        Robolectric.buildActivity(AppActivity.class).setup();
        assertScripts("cc.onNotePkey();");
    }
}
