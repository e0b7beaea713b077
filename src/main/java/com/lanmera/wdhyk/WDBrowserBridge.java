package com.lanmera.wdhyk;

import android.webkit.JavascriptInterface;

/**
 * What a page in BrowserActivity may call as window.WDBrowserBridge.
 */
public class WDBrowserBridge {
	private BrowserActivity activity;

	public WDBrowserBridge(BrowserActivity activity) {
		this.activity = activity;
	}

	//页面要求隐藏菜单栏
	@JavascriptInterface
	public void hidemenu() {
		// Runs off the main thread, so it only sets the flag that BrowserActivity acts on.
		activity.hidemenu = true;
	}
}
