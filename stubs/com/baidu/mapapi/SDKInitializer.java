// Stand-in for the map SDK (it cannot run here): only what NShopActivity calls.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static void initialize(Context context) {
	}
}
