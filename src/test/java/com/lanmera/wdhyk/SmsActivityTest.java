/*
 * Exercises the chat screen end to end against the running server. A shop connection posts three
 * older messages of text, news and voice type, and the test checks their order, alignment and the
 * fallback text for the voice one. It then sends a smiley from the phone and reads it on the
 * shop's side. Finally it receives a message with a web address and follows its link into
 * BrowserActivity.
 */
package com.lanmera.wdhyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import com.lanmera.jims.JIMSService;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SmsActivityTest extends AppTestBase {
    @Test
    public void historySendingWithASmileyRepliesAndLinks() throws Exception {
        signIn();
        try (ShopClient shop = new ShopClient("100000", "key-100000")) {
            // Datelines three, two and one seconds back set the order that is checked on screen
            // below.
            shop.say(app.user_id, ShopClient.text("第一条"), -3);
            shop.say(app.user_id, new JSONObject().put("type", "news").put("content", "新品上市").put("from", "")
                    .put("picture", "http://api.vipcard.example/img/news.png").put("url", "http://api.vipcard.example/news.php"), -2);
            shop.say(app.user_id, new JSONObject().put("type", "voice").put("from", ""), -1);
            // Waits up to 50 × 100 ms for the app to have stored all three messages from that shop
            // before the chat opens.
            for (int t = 0; t < 50 && JIMSService.getmsglist("com_100000", null, null, null).size() < 3; t++) {
                phone.run(100);
            }
            SmsActivity chat = (SmsActivity) phone.launch(new Intent(app, SmsActivity.class).putExtra("com_id", "100000"));
            String screen = phone.screen();
            assertTrue(screen, screen.matches("(?s).*第一条.*新品上市.*抱歉！本版本无法显示此消息.*"));
            LinearLayout list = chat.findViewById(R.id.sms_list);
            assertEquals(Gravity.LEFT, ((LinearLayout) list.getChildAt(0)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
            // The news entry, third in the list, must hold three child views.
            assertEquals(3, ((ViewGroup) list.getChildAt(2)).getChildCount());

            phone.tap("发送");
            assertEquals("请输入信息", ShadowToast.getTextOfLatestToast());
            phone.tap("表情");
            phone.tap(((ViewGroup) ((TableLayout) chat.findViewById(R.id.smiletable)).getChildAt(0)).getChildAt(0));
            phone.tap("发送");
            // The shop's next frame carries the sent message; its msg field is itself JSON text,
            // so it is parsed again to reach the content.
            JSONObject sent = shop.read().getJSONArray("data").getJSONObject(0);
            assertEquals("[img]smiley/1.png[img]", new JSONObject(sent.getString("msg")).getString("content"));
            phone.run(1100);
            // The phone's own message aligns right; the check reads the second child from the end
            // of the list.
            assertEquals(Gravity.RIGHT, ((LinearLayout) list.getChildAt(list.getChildCount() - 2)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

            shop.say(app.user_id, ShopClient.text("详情见 http://api.vipcard.example/a.php"), 1);
            // Polls up to 40 × 100 ms for the linked message to appear.
            for (int t = 0; t < 40 && !phone.screen().contains("详情见"); t++) {
                phone.run(100);
            }
        }
        // The link is followed by calling its first URLSpan directly; the phone opens the
        // resulting activity on the run that follows.
        TextView link = (TextView) phone.find("详情见 http://api.vipcard.example/a.php");
        ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].onClick(link);
        phone.run(0);
        assertTrue(phone.screen(), phone.top() instanceof BrowserActivity);
        assertEquals("http://api.vipcard.example/a.php", shadowOf((WebView) phone.top().findViewById(R.id.webView1)).getLastLoadedUrl());
    }
}
