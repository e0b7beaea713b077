package com.lanmera.wdhyk;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanmera.jims.JIMSChat;
import com.lanmera.jims.JIMSService;

import java.util.List;

/**
 * Three-tab home screen. It is shown only when both user_id and auth_str are set.
 */
public class MainActivity extends TabActivity {

	WdhykApp app;
	boolean destroyed = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (WdhykApp)getApplication();

		// Records this class as the return target so a successful login comes back here, then
		// finishes this instance.
		if(app.user_id.equals("") || app.auth_str.equals("")) {
			//用户不合法
			app.auth_setret(MainActivity.class);
			Intent intent = new Intent(MainActivity.this, com.lanmera.wdhyk.LoginActivity.class);
			startActivity(intent);  
			finish();
			
		} else {
			app.AppInit();

			// Must come before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_main);

			final TabHost tabh = getTabHost();

			//display
			Display display = getWindowManager().getDefaultDisplay(); 
			// The 33/33/34 percent widths are truncated. At 1080 px they give 356+356+367 = 1079,
			// so a pixel can be left over.
			int width = display.getWidth();

			//tab-sms
			final TextView tb0 = (TextView)findViewById(R.id.tabviews0);
			tb0.setWidth((int) (width*0.33));
			
			//tab-discover
			final TextView tb1 = (TextView)findViewById(R.id.tabviews1);
			tb1.setWidth((int) (width*0.33));

			//tab-idcard
			final TextView tb2 = (TextView)findViewById(R.id.tabviews2);
			tb2.setWidth((int) (width*0.34));

			// The indices in these handlers must match the addTab order below. Each handler
			// highlights only its own label.
			tb0.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getTabHost().setCurrentTab(0);
					tb0.setBackgroundResource(R.drawable.tabbg_a);
					tb1.setBackgroundResource(R.drawable.tabbg);
					tb2.setBackgroundResource(R.drawable.tabbg);
				}
			});

			tb1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getTabHost().setCurrentTab(1);
					tb0.setBackgroundResource(R.drawable.tabbg);
					tb1.setBackgroundResource(R.drawable.tabbg_a);
					tb2.setBackgroundResource(R.drawable.tabbg);
				}
			});

			tb2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getTabHost().setCurrentTab(2);
					tb0.setBackgroundResource(R.drawable.tabbg);
					tb1.setBackgroundResource(R.drawable.tabbg);
					tb2.setBackgroundResource(R.drawable.tabbg_a);
				}
			});

			// Adding order fixes the tab indices: 0 sms, 1 discover, 2 idcard.
			tabh.addTab(tabh.newTabSpec("sms").setIndicator("信息").setContent(new Intent(this, com.lanmera.wdhyk.MainSmsActivity.class)));
			tabh.addTab(tabh.newTabSpec("discover").setIndicator("发现").setContent(new Intent(this, com.lanmera.wdhyk.MainDiscoverActivity.class)));
			tabh.addTab(tabh.newTabSpec("idcard").setIndicator("关注").setContent(new Intent(this, com.lanmera.wdhyk.MainIdcardActivity.class)));

			ImageView setv = (ImageView) findViewById(R.id.imageView2);
			setv.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					createmenu();
				}
			});
			
			ImageView barv = (ImageView) findViewById(R.id.imageView3);
			barv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this, ScannerActivity.class);
					startActivity(intent);
				}
			});

			recheck();
		}
	}

	/**
	 * Sums msgnum over all chats and marks the sms tab when it is above zero. It then reschedules
	 * itself every second. The background set here replaces the tab highlight on tb0 at each tick.
	 */
	public void recheck() {
		// This guard is the only stop for the one-second loop. Without it ticks would keep running
		// after the activity is gone.
		if(isFinishing() || destroyed) return;
		final TextView tb0 = (TextView)findViewById(R.id.tabviews0);
		List<JIMSChat> chats = JIMSService.getchatlist();
		int msgcount = 0;
		for(int i=0;i<chats.size();i++) {
			msgcount += Integer.valueOf(chats.get(i).msgnum);
		}
		if(msgcount>0) {
			tb0.setBackgroundResource(R.drawable.redpoint_nr);
		} else {
			tb0.setBackgroundResource(0);
		}
	
		final Handler handler = new Handler(); 
		handler.postDelayed(new Runnable() {  
            public void run() {  
            	recheck();
            }  
        }, 1000);
	}
	
    /**
     * Every item starts its action on touch and returns false, so the event is not consumed.
     */
    private void createmenu() {
        FrameLayout parent = (FrameLayout)findViewById(R.id.parent_layout);
        
        ModalMenu menu = new ModalMenu(parent, this, 100);
        menu.add("用户中心", new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				Intent intent = new Intent(MainActivity.this,BrowserActivity.class);
				intent.putExtra("url", "http://api.service.example/myinfo.php");
				intent.putExtra("params", "");
				MainActivity.this.startActivity(intent);
				return false;
			}
        });
        menu.add("我的钱包", new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				Intent intent = new Intent(MainActivity.this,BrowserActivity.class);
				intent.putExtra("url", "http://api.service.example/mywallet.php");
				intent.putExtra("params", "");
				MainActivity.this.startActivity(intent);
				return false;
			}
        });
        menu.add("关于我们", new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				Intent intent = new Intent(MainActivity.this,BrowserActivity.class);
				intent.putExtra("url", "http://api.service.example/about.php");
				intent.putExtra("params", "");
				MainActivity.this.startActivity(intent);
				return false;
			}
		});
        menu.add("退出程序", new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				app.AppEnd();
				return false;
			}
        });
        menu.show();
    }

	@Override
	protected void onDestroy() {
		// The next pending recheck tick sees this flag and stops the loop.
		destroyed = true;
		super.onDestroy();
	}
	
}
