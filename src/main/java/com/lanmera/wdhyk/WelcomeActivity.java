/*
 * Shows a full-screen splash, then after two seconds asks the server whether a newer version
 * exists. An empty reply goes straight to MainActivity. Any other reply is taken as the download
 * address and offered in a dialog, whose buttons either continue to MainActivity or open that
 * address. Both paths finish the splash, so Back does not return to it.
 */
package com.lanmera.wdhyk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

public class WelcomeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_welcome);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Created on the UI thread, so the delayed check and the dialog both run on the main
		// thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				//检查是否有新版本
				final String httpUrl = "http://api.example/version.php?v=20140802";  
				WDHttpClient httpClient = new WDHttpClient((WdhykApp)getApplication());  
				final String strResult = httpClient.HttpGet(httpUrl); 
				if (strResult.equals("")) {  
			    	Intent intent = new Intent(getApplicationContext(),MainActivity.class);  
					startActivity(intent);
					finish();
				} else {  
					AlertDialog.Builder confirm = new AlertDialog.Builder(WelcomeActivity.this);
					confirm.setTitle("更新提醒");
					confirm.setMessage("发现新版本，更新后可获得更好的消费体验！");
					// The positive button declines the update and continues into the app.
					confirm.setPositiveButton("暂不更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(getApplicationContext(),MainActivity.class);  
							startActivity(intent);
							finish();
						}
					});
					confirm.setNegativeButton("马上更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A VIEW intent on the returned address hands the download to
							// whichever app handles that URL.
							Intent intent = new Intent("android.intent.action.VIEW");  
							Uri content_url = Uri.parse(strResult);  
							intent.setData(content_url);  
							startActivity(intent);
							finish();
						}
					}).create();
					confirm.show();
				}
			}
		}, 2000);
	}
}
