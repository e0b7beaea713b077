/*
 * Tests the three screens that MainActivity hosts as tabs. The chat list shows a shop's nick, a
 * preview with pictures replaced by [表情] and an unread count; it opens the chat and stops
 * refreshing once its screen is destroyed. 发现 opens the shop and offer pages. The cards list
 * followed shops newest first and load background pictures that are kept on disk and read back
 * from there. The picture helper waits for a picture loaded from a file.
 */
package com.lanmera.wdhyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.lanmera.jims.JIMSService;
import com.lanmera.wdhyk.phone.Phone;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** The three tabs of the main screen: chats, discover, cards; and the pictures they fetch. */
public class MainTabsTest extends AppTestBase {
    /** The picture first ImageView of the screen shows once fetched, or null. */
    private Bitmap picture(Activity screen) {
        // Polls up to 30 times, 100 ms apart, for an ImageView showing a bitmap decoded from a
        // file, as HttpImage sets it; bitmaps not decoded from a file are skipped.
        for (int t = 0; t < 30; t++) {
            for (View v : Phone.views(screen.getWindow().getDecorView())) {
                if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
                    Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
                    if (shadowOf(b).getCreatedFromPath() != null) {
                        return b;
                    }
                }
            }
            phone.run(100);
        }
        return null;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void chatListShowsNickSmileyPreviewAndUnreadBadgeAndOpensTheChat() throws Exception {
        MainActivity main = signIn();
        try (ShopClient shop = new ShopClient("100000", "key-100000")) {
            // An [img]...[img] pair marks a picture in the message text, and the list shows it as
            // [表情].
            shop.say(app.user_id, ShopClient.text("看[img]smiley/1.png[img]吧"), 0);
            for (int t = 0; t < 50 && JIMSService.getchatlist().isEmpty(); t++) {
                phone.run(100);
            }
        }
        phone.run(1100);
        Activity chats = main.getLocalActivityManager().getCurrentActivity();
        // phone.screen() lists the texts line by line: the nick, the preview, then the unread
        // count 1.
        assertTrue(phone.screen(), phone.screen().contains("万店会员卡\n  看[表情]吧\n  1"));
        assertEquals(16, ((TextView) phone.find("看[表情]吧")).getTextSize(), 0);
        // The shop's picture was decoded from a file under app.cache_path.
        assertTrue(shadowOf(picture(chats)).getCreatedFromPath().startsWith(app.cache_path));
        phone.tap("看[表情]吧");
        assertEquals("100000", phone.top().getIntent().getStringExtra("com_id"));
        phone.run(1100);
        phone.back();
        phone.run(1100);
        // After the chat is read, the view with id 5 is hidden.
        assertEquals(View.GONE, chats.findViewById(5).getVisibility());
        // Destroys the hosted tab screens as a configuration change would.
        main.getLocalActivityManager().dispatchDestroy(false); // as a rotation does
        ViewGroup rows = chats.findViewById(R.id.scrollView1);
        rows.removeAllViews();
        phone.run(1100);
        // The list is still empty 1.1 s after being cleared, so the destroyed screen does not
        // refill it.
        assertEquals(0, rows.getChildCount());
    }

    @Test
    public void discoverOpensShopsAndOffers() throws Exception {
        signIn();
        phone.tap("发现");
        phone.tap("发现店铺");
        assertEquals("http://api.service.example/nshops.php", phone.top().getIntent().getStringExtra("url"));
        phone.back();
        phone.tap("发现优惠");
        assertEquals("http://api.service.example/nactive.php", phone.top().getIntent().getStringExtra("url"));
    }

    @Test
    public void cardsShowNewestFirstWithCachedBackgroundsAndOpenTheCompany() throws Exception {
        MainActivity main = signIn();
        String comdb = app.data_path + "/com.db";
        // 100001 gets a later date than 100000, so newest-first order puts it on top.
        exec(comdb, "UPDATE data SET com_lastdate='2014-08-01 10:00:00'");
        exec(comdb, "INSERT INTO data VALUES('100001','好味面馆','','02100000001','http://api.vipcard.example/img/bg100001.png','2014-08-02 10:00:00')");
        phone.tap("关注");
        assertTrue(phone.screen(), phone.screen().matches("(?s).*好味面馆.*万店会员卡.*"));
        Activity cards = main.getLocalActivityManager().getCurrentActivity();
        Bitmap first = picture(cards);
        // The first card shows 100001's downloaded background, which is 32 px wide.
        assertEquals(32, first.getWidth());
        File cached = new File(shadowOf(first).getCreatedFromPath());
        // Replaces the cached file with a 16-px-wide picture; seeing that picture after the tab
        // reloads shows the file is read from the cache and not downloaded again.
        Files.copy(Paths.get("stubs/img/logo100001.png"), cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
        phone.tap("发现");
        phone.tap("关注");
        assertEquals(16, picture(cards).getWidth());
        phone.tap("好味面馆");
        assertEquals("100001", phone.top().getIntent().getStringExtra("com_id"));
    }
}
