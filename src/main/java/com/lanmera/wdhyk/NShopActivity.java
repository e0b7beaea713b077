/*
 * Shows shops on a Baidu map for the company and category passed in the intent. Without a stored
 * user_id and auth_str the activity closes at once. Whenever the map stops moving, all overlays
 * are cleared and the shops for the new center are fetched over HTTP and drawn as markers. Each
 * marker carries every field of its shop in an extra Bundle. Tapping a marker opens an info window
 * built from that Bundle. Tapping the window offers to open the shop page in BrowserActivity or to
 * call the shop. Half a second after start, the location layer is turned on and the map animates
 * to the user's position.
 */
package com.lanmera.wdhyk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfigeration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NShopActivity extends Activity {
	/**
	 * Both values come from intent extras and are sent as query parameters on every shop request.
	 */
	String com_id = "";
	String cat_id = "";
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private WdhykApp app;
	public class MOverlayOptions extends OverlayOptions {
		public JSONObject shopinfo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (WdhykApp) getApplication();
		// Both login values must be non-empty; otherwise the activity finishes without building
		// the map.
		if (app.user_id.equals("") || app.auth_str.equals("")) {
			this.finish();
		} else {
			com_id = getIntent().getStringExtra("com_id");
			cat_id = getIntent().getStringExtra("cat_id");
			// requestWindowFeature must run before setContentView, or Android throws.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
			setContentView(R.layout.activity_nshop);
			// 初始化地图
			SDKInitializer.initialize(getApplicationContext());
			// 初始化地图
			mMapView = new MapView(this);
			mMapView.setClickable(true);
			mMapView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

			ImageView iv = (ImageView) this.findViewById(R.id.imageView1);
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			LinearLayout pf = (LinearLayout) this.findViewById(R.id.parent_frame);
			pf.addView(mMapView);

			// 获取地图控制器
			mBaiduMap = mMapView.getMap();
			// 设置地图的模式为普通地图
			mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
			// Only the finish callback does any work, so markers reload once when a pan or zoom
			// ends rather than during it.
			mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

				public void onMapStatusChange(MapStatus arg0) {
				}

				@Override
				public void onMapStatusChangeFinish(MapStatus arg0) {
					// reload the shop markers around the new map center
					mBaiduMap.clear();
					BitmapDescriptor micon = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);
					// The query uses the center where the map came to rest. For example, a center
					// of lng 116.4, lat 39.9 adds lng=116.4 and lat=39.9 ahead of cid.
					String httpUrl = "http://api.shopmap.example/?a=getshops&com_id=" + com_id + "&lng=" + arg0.target.longitude + "&lat=" + arg0.target.latitude + "&cid="
							+ cat_id;
					WDHttpClient httpClient = new WDHttpClient((WdhykApp) getApplication());
					String strResult = httpClient.HttpGet(httpUrl);
					// A null or empty reply leaves the map without markers, since it was already
					// cleared above.
					if (strResult == null || strResult.equals("")) {
					} else {
						JSONTokener jtk = new JSONTokener(strResult);
						try {
							JSONObject ret = (JSONObject) jtk.nextValue();
							// Any code other than success also leaves the map empty.
							if (ret.get("code").equals("success")) {
								JSONArray shops = ret.getJSONArray("data");
								for (int i = 0; i < shops.length(); i++) {
									JSONObject shop = shops.getJSONObject(i);
									// shop_lat and shop_lng arrive as strings and are parsed to
									// doubles for the marker position.
									MarkerOptions marker = (new MarkerOptions()).position(new LatLng(Double.valueOf(shop.getString("shop_lat")), Double.valueOf(shop.getString("shop_lng")))).icon(micon).zIndex(
											9);
									Bundle b = new Bundle();
									// Every field of the shop is copied into the marker's Bundle
									// as a string. This lets the click handler read com_nick,
									// shop_name, shop_phone and the address parts without another
									// request.
									for (int j = 0; j < shop.names().length(); j++) {
										String name = (String) shop.names().get(j);
										b.putString(name, shop.getString(name));
									}
									marker.extraInfo(b);
									mBaiduMap.addOverlay(marker);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				public void onMapStatusChangeStart(MapStatus arg0) {
				}
			});
			// The app's stored location is read once here and used later for the delayed camera
			// move.
			LatLng ll = new LatLng(app.loc_getlat(), app.loc_getlng());
			mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng arg0) {
					// Tapping empty map closes any open info window.
					mBaiduMap.hideInfoWindow();
				}

				@Override
				public boolean onMapPoiClick(MapPoi arg0) {
					return false;
				}
			});
			mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

				@SuppressLint("NewApi")
				@Override
				public boolean onMarkerClick(Marker arg0) {
					// This is the Bundle attached when the marker was built. It is final so the
					// nested listeners can read it.
					final Bundle b = arg0.getExtraInfo();
					LinearLayout ifv = new LinearLayout(NShopActivity.this);
					ifv.setOrientation(LinearLayout.VERTICAL);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					ifv.setLayoutParams(lp);
					ifv.setBackgroundColor(0xff666666);
					// 10dp converted to px; the text sizes below use the same px conversion.
					int pd = dpitopx(10);
					ifv.setPadding(pd, pd, pd, pd);
					TextView ift = new TextView(NShopActivity.this);
					ift.setText(b.getString("com_nick") + "-" + b.getString("shop_name"));
					ift.setTextColor(Color.WHITE);
					ift.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpitopx(10));
					ifv.addView(ift);

					TextView ift1 = new TextView(NShopActivity.this);
					ift1.setText("电话:" + b.getString("shop_phone"));
					ift1.setTextColor(0xffdddddd);
					ift1.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpitopx(8));
					ifv.addView(ift1);

					TextView ift2 = new TextView(NShopActivity.this);
					ift2.setText("地址:" + b.getString("shop_city") + b.getString("shop_district") + b.getString("shop_address"));
					ift2.setTextColor(0xffdddddd);
					ift2.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpitopx(8));
					ifv.addView(ift2);

					// The window is anchored at the marker's position, and tapping it builds the
					// two-choice dialog.
					InfoWindow ifw = new InfoWindow(ifv, arg0.getPosition(), new InfoWindow.OnInfoWindowClickListener() {
						public void onInfoWindowClick() {
							AlertDialog.Builder confirm = new AlertDialog.Builder(NShopActivity.this);
							confirm.setTitle(b.getString("com_nick") + "欢迎你！");
							confirm.setMessage("接下来你想做什么呢？");
							confirm.setPositiveButton("进入店面主页", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									Intent intent = new Intent(NShopActivity.this, BrowserActivity.class);
									intent.putExtra("url", b.getString("shop_httpurl"));
									intent.putExtra("params", "");
									NShopActivity.this.startActivity(intent);
								}
							});
							confirm.setNegativeButton("拨打客服热线", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// The CALL action dials the shop's number directly rather than
									// opening the dialer, and Android grants it only with the
									// CALL_PHONE permission.
									Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + b.getString("shop_phone")));
									NShopActivity.this.startActivity(phoneIntent);
								}
							}).create();
							confirm.show();
							// The info window is closed as soon as the dialog opens.
							mBaiduMap.hideInfoWindow();
						}
					});
					mBaiduMap.showInfoWindow(ifw);
					return false;
				}
			});

			// Zoom 16 around the user's location; the update is built now but applied in the
			// delayed runnable.
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(ll, 16);

			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// 开启定位图层
					mBaiduMap.setMyLocationEnabled(true);

					// The accuracy circle uses the app's stored radius, and the heading is fixed
					// at 100.
					MyLocationData locData = new MyLocationData.Builder().accuracy((float) app.loc_getrad())
					// 此处设置开发者获取到的方向信息，顺时针0-360
							.direction(100).latitude(app.loc_getlat()).longitude(app.loc_getlng()).build();
					mBaiduMap.setMyLocationData(locData);
					BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.icon_geo);
					MyLocationConfigeration.LocationMode mCurrentMode = MyLocationConfigeration.LocationMode.NORMAL;
					MyLocationConfigeration config = new MyLocationConfigeration(mCurrentMode, true, mCurrentMarker);
					mBaiduMap.setMyLocationConfigeration(config);

					// When this animation ends, the status-change listener above fetches the first
					// set of shops around the user.
					mBaiduMap.animateMapStatus(u);
				}
			}, 500);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mMapView stays null when onCreate finished early for a missing login, so it is checked
		// before use.
		if (mMapView != null) {
			mMapView.onDestroy();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The map view is driven by the activity's lifecycle: resume, pause and destroy are each
		// passed on to it.
		mMapView.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	private int dpitopx(int dpi) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return (int) (dpi * dm.density);
	}
}
