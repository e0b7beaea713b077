/*
 * Checks both outcomes of the splash screen after 2.5 s. With the default data it ends on
 * LoginActivity with app.auth_ret set to MainActivity. With a newer latest version in the data it
 * shows the update prompt, and confirming sends a view intent for the download to another app.
 */
package com.lanmera.wdhyk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.lanmera.wdhyk.phone.StandIn;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.Test;

public class WelcomeActivityTest extends AppTestBase {
    @Test
    public void freshInstallReachesLoginThroughMain() {
        phone.launch(WelcomeActivity.class);
        phone.run(2500);
        assertTrue(phone.screen(), phone.top() instanceof LoginActivity);
        assertEquals(MainActivity.class, app.auth_ret);
    }

    @Test
    public void newerVersionOffersTheDownload() throws Exception {
        Path newer = Paths.get("target/data-newer.json");
        // Copies the default data with only the latest version raised; StandIn restarts its server
        // because the path differs.
        Files.write(newer, new String(Files.readAllBytes(Paths.get(StandIn.DATA)), UTF_8)
                .replace("\"latest\": \"20140802\"", "\"latest\": \"20150101\"").getBytes(UTF_8));
        StandIn.start(newer.toString());
        phone.launch(WelcomeActivity.class);
        phone.run(2500);
        assertTrue(phone.screen(), phone.screen().contains("更新提醒"));
        phone.tap("马上更新");
        // The download intent resolves outside the app, so the phone keeps it in outside instead
        // of opening it.
        Intent view = phone.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://api.example/download/wdhyk.apk", view.getDataString());
    }
}
