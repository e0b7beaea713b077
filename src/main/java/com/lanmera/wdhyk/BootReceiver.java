/*
 * On each received broadcast, runs the application's AppInit only when both stored user_id and
 * auth_str are non-empty.
 */
package com.lanmera.wdhyk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		WdhykApp app = (WdhykApp) context.getApplicationContext();
		if (!app.user_id.equals("") && !app.auth_str.equals("")) {
			app.AppInit();
		}
	}

}
