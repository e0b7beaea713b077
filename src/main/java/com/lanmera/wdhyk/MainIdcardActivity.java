package com.lanmera.wdhyk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows one card per row of table data in com.db, newest com_lastdate first.
 */
public class MainIdcardActivity extends Activity {

	private WdhykApp app;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_idcard);
		
		app = (WdhykApp)getApplication();
		SQLiteDatabase comdb;
		// openOrCreateDatabase creates an empty file if none exists. The query then throws if
		// table data is missing.
		comdb = SQLiteDatabase.openOrCreateDatabase(app.data_path+"/com.db", null);
		if (comdb !=null ) {
			Cursor c = comdb.rawQuery("SELECT * FROM data ORDER BY com_lastdate DESC",null);
			if(c.getCount()>0) {
				// The cursor starts before the first row, so each moveToNext lands on row j.
				for(int j=0; j<c.getCount();j++) {
					c.moveToNext();
					String com_id = c.getString(c.getColumnIndex("com_id"));
					String com_name = c.getString(c.getColumnIndex("com_nick"));
					String com_backimg = c.getString(c.getColumnIndex("com_bground"));
					
					addcard(com_id,com_name,com_backimg);
				}
			}
			c.close();
			comdb.close();
		}
	}

	/**
	 * com_id is final because the click listener captures it for IndexActivity.
	 */
	@SuppressLint("NewApi")
	protected void addcard(final String com_id, String com_name, String bground) {
		
		LinearLayout card = new LinearLayout(this);
		card.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		lp.setMargins(dpitopx(10), dpitopx(5), dpitopx(10), dpitopx(5));
		card.setLayoutParams(lp);
		
		ImageView smv = new ImageView(this);
		TextView smt = new TextView(this);
		smt.setText(com_name);
		smt.setPadding(dpitopx(5), dpitopx(5), dpitopx(5), dpitopx(5));
		// The 40 dp minimum height matches the -40 dp margin below, so the bar fits inside the
		// image's bottom edge.
		smt.setMinHeight(dpitopx(40));
		smt.setGravity(Gravity.CENTER_VERTICAL);
		
		// negative top margin lays the title bar over the bottom of the image
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		lp1.setMargins(0, dpitopx(-40), 0, 0);
		smt.setLayoutParams(lp1);
		smt.setBackgroundColor(0xff000000);
		smt.setTextColor(0xffffffff);
		
		smv.setImageResource(R.drawable.nopic);
		// A null background keeps the nopic placeholder.
		if(null!=bground) {
			HttpImage.newtask((WdhykApp)getApplication(), smv, bground);
		}
		// A fixed 160 dp height with center crop fills the card width regardless of image shape.
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dpitopx(160));
		lp2.setMargins(0, 0, 0, 0);
		smv.setLayoutParams(lp2);
		smv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		smv.setPadding(0, 0, 0, 0);
		
		card.addView(smv);
		card.addView(smt);
		card.setBackgroundColor(0xffffffff);

		card.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainIdcardActivity.this,IndexActivity.class);
				intent.putExtra("com_id", com_id);
				MainIdcardActivity.this.startActivity(intent);
			}
		});

		((LinearLayout) findViewById(R.id.idcard_list)).addView(card);
	}

	/**
	 * onResume also runs right after onCreate. Clearing the list first keeps the cards from
	 * appearing twice and picks up database changes on return.
	 */
	public void onResume() {
		super.onResume();
		((LinearLayout) findViewById(R.id.idcard_list)).removeAllViews();

		SQLiteDatabase comdb;
		comdb = SQLiteDatabase.openOrCreateDatabase(app.data_path+"/com.db", null);
		if (comdb !=null ) {
			Cursor c = comdb.rawQuery("SELECT * FROM data ORDER BY com_lastdate DESC",null);
			if(c.getCount()>0) {
				for(int j=0; j<c.getCount();j++) {
					c.moveToNext();
					String com_id = c.getString(c.getColumnIndex("com_id"));
					String com_name = c.getString(c.getColumnIndex("com_nick"));
					String com_backimg = c.getString(c.getColumnIndex("com_bground"));
					
					addcard(com_id,com_name,com_backimg);
				}
			}
			c.close();
			comdb.close();
		}
	}
	
	private int dpitopx(int dpi) {
		DisplayMetrics dm = new DisplayMetrics();     
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return (int)(dpi * dm.density);
	}
}
