/*
 * Tests the app's background jobs. JIMSService stores, counts and notifies incoming messages even
 * after a broken frame and an alive timeout; a refused auth signs the user out and shows
 * LogErrorActivity; the boot broadcast reruns set-up only for a signed-in user; and
 * UpLocationService seeds the app with the last known fix and then follows updates.
 */
package com.lanmera.wdhyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import com.lanmera.jims.JIMSMsg;
import com.lanmera.jims.JIMSService;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

/** JIMSService, LogErrorActivity, BootReceiver and UpLocationService: the app's background jobs. */
public class ServicesTest extends AppTestBase {
    @Test
    public void messageToTheUserIsStoredCountedUnreadAndNotified() throws Exception {
        signIn();
        phone.run(2000);
        // ret_str and alive_time are private to JIMSService, so they are set by reflection.
        Field partial = JIMSService.class.getDeclaredField("ret_str"), alive = JIMSService.class.getDeclaredField("alive_time");
        partial.setAccessible(true);
        alive.setAccessible(true);
        partial.set(phone.service(JIMSService.class), "0000"); // a frame cut short, then the alive timeout
        alive.setInt(phone.service(JIMSService.class), 1);
        // Allows 4 s for the service to get past the cut frame and the timeout before any message
        // is sent.
        phone.run(4000);
        String comdb = app.data_path + "/com.db";
        // The first message arrives while com.db has no row for 100000, and the row is restored
        // after each message, so the second arrives with the row present; both messages must still
        // be stored.
        exec(comdb, "UPDATE data SET com_id='0'");
        try (ShopClient shop = new ShopClient("100000", "key-100000")) {
            for (int m = 1; m <= 2; m++) {
                shop.say(app.user_id, ShopClient.text("欢迎光临"), m);
                // Waits up to 5 s until the m-th message is stored.
                for (int t = 0; t < 50 && JIMSService.getmsglist("com_100000", null, null, null).size() < m; t++) {
                    phone.run(100);
                }
                exec(comdb, "UPDATE data SET com_id='100000'");
            }
        }
        phone.run(200);
        List<JIMSMsg> msgs = JIMSService.getmsglist("com_100000", null, null, null);
        assertEquals(2, msgs.size());
        assertEquals(app.user_id, msgs.get(0).to);
        assertTrue(msgs.get(0).msg.contains("欢迎光临"));
        // The chat's unread count includes both messages.
        assertEquals("2", JIMSService.getchatlist().get(0).msgnum);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The notification names the shop by its nick.
        assertEquals("万店会员卡发来新消息", shown.get(0).tickerText.toString());
    }

    @Test
    public void refusedAuthSignsOutAndEndsAfterTheRefusal() {
        app.auth_setuser(newMobile());
        app.auth_setauth("not-from-the-server");
        phone.launch(MainActivity.class);
        // Waits up to 5 s for the refusal screen.
        phone.await(LogErrorActivity.class, 5000);
        assertTrue(phone.screen(), phone.screen().contains("拒绝服务"));
        // The refusal has signed the user out.
        assertEquals("", app.user_id);
        phone.back();
        // Leaving the refusal screen ends the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void bootRunsAppInitOnlyForASignedInUser() throws Exception {
        signIn();
        File comdb = new File(app.data_path, "com.db");
        comdb.delete();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        phone.run(0);
        // With a user signed in, the boot broadcast recreates com.db with one row.
        assertEquals(1, rows(comdb.getPath(), "SELECT * FROM data").size());
        app.AppLogout();
        comdb.delete();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        phone.run(0);
        // After logout, the boot broadcast does nothing, so the file stays absent.
        assertFalse(comdb.exists());
    }

    @Test
    public void locationKeepsTheLastKnownFixThenEachUpdate() {
        app.auth_setuser(newMobile());
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(31.1);
        last.setLongitude(121.2);
        last.setAccuracy(500);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        // The service is started by its action name.
        app.startService(new Intent("com.lanmera.wdhyk.UpLocationService"));
        phone.run(0);
        assertEquals(31.1, app.loc_getlat(), 1e-9);
        // Before any update, the app holds the seeded fix: latitude 31.1 and an accuracy of 500 m.
        assertEquals(500, app.loc_getrad(), 1e-9);
        phone.locate(31.2304, 121.4737, 20);
        assertEquals(121.4737, app.loc_getlng(), 1e-9);
        // The update with 20 m accuracy replaces the seeded fix.
        assertEquals(20, app.loc_getrad(), 1e-9);
    }
}
