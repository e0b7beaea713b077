// Stand-in for the map SDK (it cannot run here): only what NShopActivity calls. A plain map: no
// tiles; markers, the info window and the own location stand as views where they fall around
// the centre.
package com.baidu.mapapi.map;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one map status, the listeners and the placed child views, and calls every listener at once
 * on the calling thread.
 */
public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;

	private final MapView view;
	private MapStatus status = new MapStatus(new LatLng(0, 0), 12);
	private OnMapStatusChangeListener statusListener;
	private OnMapClickListener clickListener;
	private OnMarkerClickListener markerListener;
	private final List<View> markers = new ArrayList<View>();
	private View infoWindow;
	private ImageView myLocation;
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private MyLocationConfigeration myLocationConfig;

	BaiduMap(MapView view) {
		this.view = view;
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (clickListener != null) {
					// Always reports the current centre, not the tapped point as the real SDK
					// does.
					clickListener.onMapClick(status.target);
				}
			}
		});
	}

	//只有一种平面地图
	public void setMapType(int mapType) {
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		clickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerListener = listener;
	}

	/**
	 * Jumps to the new status at once and fires start, change and finish together, whereas the
	 * real SDK animates over time.
	 */
	public void animateMapStatus(MapStatusUpdate update) {
		if (statusListener != null) {
			statusListener.onMapStatusChangeStart(status);
		}
		status = update.status;
		showMyLocation();
		if (statusListener != null) {
			statusListener.onMapStatusChange(status);
			statusListener.onMapStatusChangeFinish(status);
		}
	}

	/**
	 * Only markers get drawn; other overlay types are dropped, and zIndex is never read.
	 */
	public void addOverlay(OverlayOptions options) {
		if (!(options instanceof MarkerOptions)) {
			return;
		}
		final Marker marker = new Marker((MarkerOptions) options);
		ImageView icon = new ImageView(view.getContext());
		icon.setImageResource(((MarkerOptions) options).icon.resId);
		icon.setContentDescription("标记" + (markers.size() + 1));
		icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (markerListener != null) {
					markerListener.onMarkerClick(marker);
				}
			}
		});
		place(icon, marker.getPosition());
		markers.add(icon);
	}

	public void clear() {
		for (View marker : markers) {
			view.removeView(marker);
		}
		markers.clear();
		hideInfoWindow();
	}

	public void showInfoWindow(final InfoWindow window) {
		hideInfoWindow();
		infoWindow = window.view;
		infoWindow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				window.listener.onInfoWindowClick();
			}
		});
		place(infoWindow, window.position);
	}

	public void hideInfoWindow() {
		if (infoWindow != null) {
			view.removeView(infoWindow);
			infoWindow = null;
		}
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		showMyLocation();
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
		showMyLocation();
	}

	public void setMyLocationConfigeration(MyLocationConfigeration config) {
		myLocationConfig = config;
		showMyLocation();
	}

	private void showMyLocation() {
		if (myLocation != null) {
			view.removeView(myLocation);
			myLocation = null;
		}
		if (myLocationEnabled && myLocationData != null && myLocationConfig != null) {
			myLocation = new ImageView(view.getContext());
			myLocation.setImageResource(myLocationConfig.customMarker.resId);
			myLocation.setContentDescription("我的位置");
			place(myLocation, new LatLng(myLocationData.latitude, myLocationData.longitude));
		}
	}

	//按缩放级别把经纬度换成相对地图中心的位置（不计投影变形）
	private void place(View child, LatLng position) {
		double pxPerDegree = 256 * Math.pow(2, status.zoom) / 360 * view.getResources().getDisplayMetrics().density;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = (int) (view.getWidth() / 2 + (position.longitude - status.target.longitude) * pxPerDegree);
		lp.topMargin = (int) (view.getHeight() / 2 - (position.latitude - status.target.latitude) * pxPerDegree);
		view.addView(child, lp);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng position);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}
}
