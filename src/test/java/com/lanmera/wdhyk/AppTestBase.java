package com.lanmera.wdhyk;

import com.lanmera.jims.JIMSService;
import com.lanmera.wdhyk.phone.Phone;
import com.lanmera.wdhyk.phone.StandIn;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test: the stand-in up, a phone with the app installed fresh, its IM service stopped after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Counts the users made in this JVM, so each test's mobile differs.
     */
    private static int users;
    protected Phone phone;
    protected WdhykApp app;

    @Before
    public void setUp() throws Exception {
        // Started before the Phone is made, so the app finds it up from its first call.
        StandIn.start(StandIn.DATA);
        phone = new Phone();
        app = (WdhykApp) phone.app;
    }

    /** JIMSService's timers outlive the test (the phone's process would end): stop them. */
    @After
    public void tearDown() throws Exception {
        // Null when the service never started, as in signed-out tests.
        JIMSService jims = (JIMSService) phone.service(JIMSService.class);
        if (jims != null) {
            // Looked up by field name; renaming any of them in JIMSService makes every teardown
            // throw.
            for (String name : new String[] {"timer_alive", "timer_recv", "socket"}) {
                Field f = JIMSService.class.getDeclaredField(name);
                f.setAccessible(true);
                Object o = f.get(jims);
                // A Timer is cancelled; any other non-null value is taken as a Socket.
                if (o instanceof Timer) {
                    ((Timer) o).cancel();
                } else if (o != null) {
                    ((Socket) o).close();
                }
            }
        }
    }

    /** Rows of a query on one of the app's databases, each as "col|col|...". */
    protected List<String> rows(String db, String sql, String... args) {
        List<String> rows = new ArrayList<>();
        // db is a file path; a wrong one creates an empty database, and the query then fails on
        // the missing table.
        SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(db, null);
        try (Cursor c = d.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(c.getString(0));
                for (int i = 1; i < c.getColumnCount(); i++) {
                    // A NULL column after the first is written as "null".
                    row.append('|').append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        d.close();
        return rows;
    }

    protected void exec(String db, String sql, Object... args) {
        SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(db, null);
        d.execSQL(sql, args);
        d.close();
    }

    protected static String newMobile() {
        // Gives 11 digits: "139", the last four digits of the clock's milliseconds, then the
        // counter. For example, a time ending in 0042 and the third user give "13900420003". A
        // counter above 9999 makes 12 digits.
        return String.format("139%04d%04d", System.currentTimeMillis() % 10000, ++users);
    }

    /** A new user signs in as on a phone: MainActivity sends them to LoginActivity and back. */
    protected MainActivity signIn() throws Exception {
        String mobile = newMobile();
        phone.launch(MainActivity.class);
        phone.type("user_id", mobile);
        phone.tap("获取");
        phone.type("check_code", StandIn.code(mobile));
        phone.tap("登录");
        return (MainActivity) phone.top();
    }
}
