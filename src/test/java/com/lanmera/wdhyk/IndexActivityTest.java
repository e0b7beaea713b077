/*
 * Tests IndexActivity, a shop's page. Before following, member items only warn, while sharing, the
 * hotline and following work. Following stores the shop in com.db and on the server, and
 * unfollowing removes it together with its chat and messages. The default company 100000 shows no
 * unfollow control.
 */
package com.lanmera.wdhyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import com.lanmera.jims.JIMSService;
import com.lanmera.wdhyk.phone.Phone;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class IndexActivityTest extends AppTestBase {
    /**
     * Reads the user's followed shops from the server, to check that follow and unfollow reached
     * it.
     */
    private String subs() {
        return new WDHttpClient(app).HttpGet("http://api.example/?a=getsub");
    }

    private void open(String comId) {
        phone.launch(new Intent(app, IndexActivity.class).putExtra("com_id", comId));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void followUnlocksItemsAndUnfollowDeletesTheCompanyAndItsChat() throws Exception {
        signIn();
        open("100001");
        assertTrue(phone.screen(), phone.screen().contains("点击右上角关注"));
        assertTrue(phone.screen(), phone.screen().contains("我要分享\n  (image 9)\n  今日特价"));
        for (View v : Phone.views(phone.top().getWindow().getDecorView())) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals("会员卡")) {
                // 16 px at xhdpi, whose scale is 2.
                assertEquals(16, ((TextView) v).getTextSize(), 0);
            }
        }
        phone.tap("会员卡");
        phone.tap("会员卡");
        // Member-only items answer with this toast until the shop is followed.
        assertEquals("关注后才可使用此功能！", ShadowToast.getTextOfLatestToast());
        phone.tap("我要分享");
        String share = phone.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT);
        // The share text ends with the same link that ScannerActivity decodes: the prefix plus
        // Base64 of "100001:subscribe".
        assertTrue(share, share.endsWith("http://qr.vipcard.example/" + Base64.encodeToString("100001:subscribe".getBytes(), Base64.DEFAULT)));
        phone.tap("客服热线");
        // The hotline goes out as a tel: intent carrying the shop's number.
        assertEquals("tel:02100000001", phone.outside.get(1).getDataString());
        phone.tap("关注");
        assertEquals("关注成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(app.data_path + "/com.db", "SELECT * FROM data WHERE com_id='100001'").size());
        assertTrue(subs().contains("100001"));
        try (ShopClient shop = new ShopClient("100001", "key-100001")) {
            shop.say(app.user_id, ShopClient.text("新店开业"), 0);
            // Waits up to 50 × 100 ms for the shop's message to reach the chat list before 在线客服 is
            // tapped.
            for (int t = 0; t < 50 && JIMSService.getchatlist().isEmpty(); t++) {
                phone.run(100);
            }
        }
        phone.tap("在线客服");
        assertTrue(phone.screen(), phone.top() instanceof SmsActivity);
        phone.back();
        phone.tap("关注");
        // Unfollowing asks for confirmation; 是 confirms it and returns to MainActivity.
        phone.tap("是");
        assertEquals("取消关注成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals(0, rows(app.data_path + "/com.db", "SELECT * FROM data WHERE com_id='100001'").size());
        assertFalse(subs().contains("100001"));
        assertTrue(JIMSService.getchatlist().isEmpty());
        // The shop's message history, kept under "com_" plus its id, is removed along with it.
        assertTrue(JIMSService.getmsglist("com_100001", null, null, null).isEmpty());
    }

    @Test
    public void defaultCompanyHasNoUnfollow() throws Exception {
        signIn();
        open("100000");
        // imageView2 is the control this test treats as the unfollow button; it is GONE for the
        // default company.
        assertEquals(View.GONE, phone.top().findViewById(R.id.imageView2).getVisibility());
    }
}
