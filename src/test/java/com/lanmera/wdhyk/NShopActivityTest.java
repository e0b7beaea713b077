/*
 * Tests the nearby-shops map. With a fix near 31.23 N, 121.47 E, the shop page's 附近门店 opens
 * NShopActivity, and a marker's info window leads to the branch's page or to a phone call.
 */
package com.lanmera.wdhyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import com.baidu.mapapi.map.MapView;
import com.lanmera.wdhyk.phone.Phone;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class NShopActivityTest extends AppTestBase {
    /**
     * Collects the clickable ImageViews placed directly on the MapView, expects exactly two
     * markers and returns the first, which the test treats as the nearest.
     */
    private View nearestMarker() {
        List<View> markers = new ArrayList<>();
        for (View v : Phone.views(phone.top().getWindow().getDecorView())) {
            if (v instanceof ImageView && v.isClickable() && v.getParent() instanceof MapView) {
                markers.add(v);
            }
        }
        assertEquals(2, markers.size());
        return markers.get(0);
    }

    @Test
    public void nearbyShopsAroundTheFixOpenTheirPageOrCallThem() throws Exception {
        signIn();
        phone.locate(31.2304, 121.4737, 30);
        phone.launch(new Intent(app, IndexActivity.class).putExtra("com_id", "100001"));
        phone.tap("附近门店");
        phone.tap("附近门店");
        // Gives NShopActivity 600 ms to start.
        phone.run(600);
        assertTrue(phone.screen(), phone.top() instanceof NShopActivity);
        phone.tap(nearestMarker());
        phone.tap("好味面馆-人民广场店");
        phone.tap("进入店面主页");
        // 进入店面主页 opens the branch's page by its shop_id.
        assertEquals("http://api.vipcard.example/shop.php?shop_id=12", phone.top().getIntent().getStringExtra("url"));
        phone.back();
        phone.tap(nearestMarker());
        phone.tap("好味面馆-人民广场店");
        phone.tap("拨打客服热线");
        Intent call = phone.outside.get(0);
        // The hotline is dialled with ACTION_CALL rather than only being shown in a dialer.
        assertEquals("android.intent.action.CALL", call.getAction());
        assertEquals("tel:02100000012", call.getDataString());
    }
}
