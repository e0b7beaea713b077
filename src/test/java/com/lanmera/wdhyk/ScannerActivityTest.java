/*
 * Tests ScannerActivity end to end: plain text stays on screen, a share link opens the shop with
 * its keyword, and following then sends that keyword to the server.
 */
package com.lanmera.wdhyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.widget.TextView;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

public class ScannerActivityTest extends AppTestBase {
    @Test
    public void shareLinkOpensTheShopWithItsKeywordOtherTextIsShown() throws Exception {
        signIn();
        phone.tap("扫一扫");
        phone.scan("WIFI:S:SHOP;;");
        assertEquals("WIFI:S:SHOP;;", ((TextView) phone.top().findViewById(R.id.txtScanResult)).getText().toString());
        phone.scan("http://qr.vipcard.example/" + Base64.encodeToString("100001:spring".getBytes(), Base64.DEFAULT));
        IndexActivity index = (IndexActivity) phone.top();
        assertEquals("100001", index.com_id);
        assertEquals("spring", index.sub_keyword);
        phone.tap("关注");
        phone.tap("关注");
        // The trailing space makes sure the logged keyword is exactly "spring".
        assertTrue(new String(Files.readAllBytes(Paths.get("target/stand-in.log"))).contains("a=putsub&com_id=100001&sub_keyword=spring "));
    }
}
