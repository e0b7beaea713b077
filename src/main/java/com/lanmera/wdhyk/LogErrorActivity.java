package com.lanmera.wdhyk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

public class LogErrorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_log_error);
		final WdhykApp app = (WdhykApp)getApplication();
		AlertDialog pdlg = new AlertDialog.Builder(this)
		.setTitle("拒绝服务").setMessage("服务器验证账户信息失败，请重新登录！")
		.setIcon(R.drawable.ic_launcher)
		.setOnCancelListener(new DialogInterface.OnCancelListener(){

			// The dialog has no buttons, so cancelling it by back key or outside touch is the only
			// way out, and it ends the app.
			public void onCancel(DialogInterface arg0) {
				app.AppEnd();
			}
			
		}).create();
		pdlg.show();
	}

}
