package com.lanmera.wdhyk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds two tappable rows in code, each followed by a divider, and each opens BrowserActivity
 * with a fixed url.
 */
public class MainDiscoverActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_discover);
		
		LinearLayout lv = new LinearLayout(this);
		ImageView li = new ImageView(this);
		TextView lt = new TextView(this);
		lv.setGravity(Gravity.CENTER_VERTICAL);
		li.setImageResource(R.drawable.home);
		li.setLayoutParams(new ViewGroup.LayoutParams(dpitopx(30),dpitopx(30)));
		lt.setText("发现店铺");
		// The size is given in pixels from dpitopx, so it scales with density. At density 2.0 it
		// is 20 px.
		lt.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpitopx(10));
		lt.setPadding(dpitopx(15), 0, 0, 0);
		
		lv.addView(li);
		lv.addView(lt);
		lv.setPadding(dpitopx(15), dpitopx(15), dpitopx(15), dpitopx(15));
		lv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainDiscoverActivity.this,BrowserActivity.class);
				intent.putExtra("url", "http://api.service.example/nshops.php");
				intent.putExtra("params", "");
				MainDiscoverActivity.this.startActivity(intent);
			}
		});
		((LinearLayout)findViewById(R.id.linearlayout1)).addView(lv);
		((LinearLayout)findViewById(R.id.linearlayout1)).addView(menu_line());
		
		
		LinearLayout lv1 = new LinearLayout(this);
		ImageView li1 = new ImageView(this);
		TextView lt1 = new TextView(this);
		lv1.setGravity(Gravity.CENTER_VERTICAL);
		li1.setImageResource(R.drawable.book);
		li1.setLayoutParams(new ViewGroup.LayoutParams(dpitopx(30),dpitopx(30)));
		lt1.setText("发现优惠");
		lt1.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpitopx(10));
		lt1.setPadding(dpitopx(15), 0, 0, 0);
		
		lv1.addView(li1);
		lv1.addView(lt1);
		lv1.setPadding(dpitopx(15), dpitopx(15), dpitopx(15), dpitopx(15));
		lv1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainDiscoverActivity.this,BrowserActivity.class);
				intent.putExtra("url", "http://api.service.example/nactive.php");
				intent.putExtra("params", "");
				MainDiscoverActivity.this.startActivity(intent);
			}
		});
		((LinearLayout)findViewById(R.id.linearlayout1)).addView(lv1);
		((LinearLayout)findViewById(R.id.linearlayout1)).addView(menu_line());
	}

	private LinearLayout menu_line() {
		LinearLayout menu_line = new LinearLayout(this);
		menu_line.setBackgroundColor(0xffcccccc);
		// The height is 2 raw pixels, not scaled by density.
		menu_line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
		return menu_line;
	}
	
	/**
	 * Multiplies by display density and truncates. At density 1.5, 15 becomes 22 (22.5 cut down).
	 */
	private int dpitopx(int dpi) {
		DisplayMetrics dm = new DisplayMetrics();     
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return (int)(dpi * dm.density);
	}
}
