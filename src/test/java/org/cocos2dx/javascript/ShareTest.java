/*
 * Checks DoShare. The app page goes to scene 1 with its title and a 150-pixel-wide thumbnail of at
 * most 65536 bytes, even with the privacy gate on. WeChat's answer finishes the entry activity.
 * Without WeChat only the install tip appears and no request is sent.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pp.sdk.WindPPUtil;

import org.cocos2dx.javascript.pay.GxPay;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.WeChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ShareTest extends AppTest {

    @Test
    public void sharesTheAppPageToTheTimelineEvenBehindThePrivacyGate() throws Exception {
        WindPPUtil.setIsYinsiCheckInit(true);
        start(true);
        GxPay.DoShare();
        Intent share = WeChat.takeRequest(app);
        assertEquals(1, share.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        assertEquals("https://sj.qq.com/appdetail/com.obvatia.jianBi", share.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertTrue(share.getStringExtra("_wxobject_title").startsWith("涂色、绘画、简笔画"));
        byte[] thumb = share.getByteArrayExtra("_wxobject_thumbdata");
        assertTrue(thumb.length <= 65536);
        Bitmap bmp = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        // Decoding proves the bytes are a real image, and the width shows it was scaled to 150.
        assertEquals(150, bmp.getWidth());

        // answer returns the activity that handled the reply, and it must have finished itself.
        assertTrue(WeChat.answer(app, share, null).isFinishing());
    }

    @Test
    public void withoutWechatAsksToInstallIt() throws Exception {
        start(false);
        GxPay.DoShare();
        settle(100);
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertNull(WeChat.takeRequest(app));
    }
}
