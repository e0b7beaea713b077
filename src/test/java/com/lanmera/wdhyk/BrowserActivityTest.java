/*
 * Tests BrowserActivity. A signed-in open loads the url extra with a Wdhyk-Token header, shortens
 * long titles, copies the address from its menu, sends Back to the page's history and hides the
 * menu bar when a page calls the bridge. A signed-out open ends at once.
 */
package com.lanmera.wdhyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class BrowserActivityTest extends AppTestBase {
    private static final String PAGE = "http://api.vipcard.example/offer.php?com_id=100001";

    @Test
    public void pageGetsTokenTitleMenuBackKeyAndBridge() throws Exception {
        signIn();
        BrowserActivity browser = (BrowserActivity) phone.launch(new Intent(app, BrowserActivity.class).putExtra("url", PAGE));
        WebView web = browser.findViewById(R.id.webView1);
        ShadowWebView page = shadowOf(web);
        assertEquals(PAGE, page.getLastLoadedUrl());
        Map<String, String> headers = page.getLastAdditionalHttpHeaders();
        // The token must be 32 lowercase hex digits.
        assertTrue(headers.toString(), headers.get("Wdhyk-Token").matches("[0-9a-f]{32}"));
        page.getWebChromeClient().onReceivedTitle(web, "一二三四五六七八九十十一");
        // An 11-character title keeps its first 9 characters plus "...".
        assertEquals("一二三四五六七八九...", ((TextView) browser.findViewById(R.id.textView1)).getText().toString());
        phone.tap("菜单");
        phone.tap("复制地址");
        assertEquals(PAGE, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        page.setCanGoBack(true);
        phone.back();
        // With page history available, Back goes back in the WebView instead of closing the
        // activity.
        assertEquals(1, page.getGoBackInvocations());
        ((WDBrowserBridge) page.getJavascriptInterface("WDBrowserBridge")).hidemenu();
        // hidemenu only sets a flag, so the test lets 600 ms pass before checking that the bar is
        // GONE.
        phone.run(600);
        assertEquals(View.GONE, browser.findViewById(R.id.menubar).getVisibility());
    }

    @Test
    public void signedOutOpenClosesAtOnce() {
        phone.launch(new Intent(app, BrowserActivity.class).putExtra("url", PAGE));
        // No activity stays on top when nobody is signed in.
        assertNull(phone.top());
    }
}
