/*
 * Tests MainActivity. Start-up syncs followed shops from the server and starts UpLocationService;
 * the tabs switch screens and highlight the active one; the menu opens BrowserActivity pages and
 * ends the process; and the messages tab shows a red point while a chat is unread.
 */
package com.lanmera.wdhyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Process;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class MainActivityTest extends AppTestBase {
    /**
     * Returns the resource id the tab's current background was created from, which tells which
     * drawable is shown.
     */
    private int background(MainActivity main, int tab) {
        return shadowOf(main.findViewById(tab).getBackground()).getCreatedFromResId();
    }

    @Test
    public void startSyncsFollowedCompaniesKeepingTheirOldDate() throws Exception {
        signIn();
        String comdb = app.data_path + "/com.db";
        // Dates every stored shop in 2014, so a row refreshed by the sync stands out.
        exec(comdb, "UPDATE data SET com_lastdate='2014-08-01 10:00:00'");
        // Follows 100001 directly on the server, so only the sync can bring it into com.db.
        new WDHttpClient(app).HttpGet("http://api.vipcard.example/?a=putsub&com_id=100001&sub_keyword=k");
        phone.launch(MainActivity.class);
        // The shop already stored keeps its nick and its old date.
        assertEquals("[100000|万店会员卡|2014-08-01 10:00:00]", rows(comdb, "SELECT com_id, com_nick, com_lastdate FROM data WHERE com_id='100000'").toString());
        // The newly synced shop gets a current date; the string comparison accepts any date from
        // 2026 on.
        assertEquals(1, rows(comdb, "SELECT * FROM data WHERE com_id='100001' AND com_lastdate>'2026'").size());
        assertTrue(phone.service(UpLocationService.class) != null);
    }

    @Test
    public void tabsSwitchScreensAndBackgroundsMenuOpensPagesAndEnds() throws Exception {
        MainActivity main = signIn();
        phone.tap("发现");
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MainDiscoverActivity);
        // tabbg_a marks the active tab and tabbg marks the others.
        assertEquals(R.drawable.tabbg_a, background(main, R.id.tabviews1));
        assertEquals(R.drawable.tabbg, background(main, R.id.tabviews2));
        phone.tap("关注");
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MainIdcardActivity);
        assertEquals(R.drawable.tabbg_a, background(main, R.id.tabviews2));
        String[][] pages = {{"用户中心", "myinfo.php"}, {"我的钱包", "mywallet.php"}, {"关于我们", "about.php"}};
        for (String[] page : pages) {
            phone.tap("菜单");
            phone.tap(page[0]);
            Activity browser = phone.top();
            assertTrue(phone.screen(), browser instanceof BrowserActivity);
            assertEquals("http://api.service.example/" + page[1], browser.getIntent().getStringExtra("url"));
            phone.back();
        }
        phone.tap("菜单");
        phone.tap("退出程序");
        // 退出程序 kills the app's own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void messagesTabShowsARedPointWhileAChatIsUnread() throws Exception {
        MainActivity main = signIn();
        TextView tab = main.findViewById(R.id.tabviews0);
        try (ShopClient shop = new ShopClient("100000", "key-100000")) {
            shop.say(app.user_id, ShopClient.text("你好"), 0);
            // Waits up to 5 s for the red point to appear.
            for (int t = 0; t < 50 && tab.getBackground() == null; t++) {
                phone.run(100);
            }
        }
        assertEquals(R.drawable.redpoint_nr, shadowOf(tab.getBackground()).getCreatedFromResId());
        phone.tap("万店会员卡");
        phone.await(SmsActivity.class, 1000);
        // Runs 1.1 s after opening the chat and again after leaving it, before checking that
        // reading the chat cleared the point.
        phone.run(1100);
        phone.back();
        phone.run(1100);
        assertNull(tab.getBackground());
    }
}
