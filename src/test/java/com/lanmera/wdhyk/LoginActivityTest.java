/*
 * Tests the sign-in screen that MainActivity sends a new user to. A texted code signs the user in
 * and is saved, while a bad number, a short code and a wrong code are each refused with a toast
 * and leave nobody signed in.
 */
package com.lanmera.wdhyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import com.lanmera.wdhyk.phone.StandIn;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {
    @Test
    public void newUserSignsInWithTheTextedCode() throws Exception {
        String mobile = newMobile();
        phone.launch(MainActivity.class);
        phone.type("user_id", mobile);
        phone.tap("获取");
        assertEquals("验证码已发送，请查收短信", ShadowToast.getTextOfLatestToast());
        phone.run(1000);
        // One second after 获取 is tapped, the button shows 120秒 and is disabled.
        Button button = (Button) phone.find("120秒");
        assertFalse(button.isEnabled());
        phone.type("check_code", StandIn.code(mobile));
        phone.tap("登录");
        assertTrue(phone.screen(), phone.top() instanceof MainActivity);
        // The signed-in number is kept in user.db under the root database path, and the auth
        // string in auth.db under the user's own path.
        assertEquals(mobile, app.readFile(app.getDatabasePath("root").getPath() + "/user.db"));
        assertFalse(app.auth_str.isEmpty());
        assertEquals(app.auth_str, app.readFile(app.getDatabasePath(mobile).getPath() + "/auth.db"));
    }

    @Test
    public void refusesBadPhoneShortCodeAndWrongCode() throws Exception {
        String mobile = newMobile();
        phone.launch(MainActivity.class);
        // Replacing the leading 1 makes a number that the screen rejects.
        phone.type("user_id", "2" + mobile.substring(1));
        phone.tap("获取");
        assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());
        phone.type("user_id", mobile);
        phone.type("check_code", "123");
        phone.tap("登录");
        assertEquals("请输入4位验证码", ShadowToast.getTextOfLatestToast());
        phone.tap("获取");
        // The right code plus one, wrapped and padded to 4 digits: 9999 becomes 0000, so the
        // result always differs from the right code.
        phone.type("check_code", String.format("%04d", (Integer.parseInt(StandIn.code(mobile)) + 1) % 10000));
        phone.tap("登录");
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof LoginActivity);
        // A refused sign-in leaves user_id empty.
        assertEquals("", app.user_id);
    }
}
