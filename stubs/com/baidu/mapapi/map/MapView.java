// Stand-in for the map SDK (it cannot run here): only what NShopActivity calls. A plain map: no
// tiles; markers, the info window and the own location stand as views where they fall around
// the centre.
package com.baidu.mapapi.map;

import android.content.Context;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final BaiduMap map;

	public MapView(Context context) {
		super(context);
		setBackgroundColor(0xffe8e4d8);
		map = new BaiduMap(this);
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * Real MapView resumes drawing here; this does nothing.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.clear();
	}
}
