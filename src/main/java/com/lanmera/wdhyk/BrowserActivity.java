/*
 * Shows a web page in a WebView and closes at once when user_id or auth_str is empty. The address
 * comes from the "url" extra or, if that is absent, from the launching intent's data URI. Before
 * the first load it posts the "params" extra to a token endpoint and sends the returned token,
 * with a version string, as headers on that load. The public hidemenu flag is polled every 500 ms
 * until it becomes true, and then the menu bar is hidden.
 */
package com.lanmera.wdhyk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class BrowserActivity extends Activity {
	WebView mWebView;
	private WdhykApp app;
	/**
	 * Only read here; once it turns true, the next poll in _hidemenu hides the menu bar for good.
	 */
	public boolean hidemenu = false;
	/**
	 * Set in onDestroy and checked with isFinishing so the polling loop stops rescheduling once
	 * the activity is gone.
	 */
	private boolean destroyed = false;

	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (WdhykApp) this.getApplication();
		// finish does not end onCreate, so all setup sits in the else branch to keep it from
		// running without credentials.
		if (app.user_id.equals("") || app.auth_str.equals("")) {
			finish();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_browser);

			Intent myintent = this.getIntent();
			String url = myintent.getStringExtra("url");
			// In this fallback every "wdhttp" in the data URI is removed and the rest is
			// Base64-decoded with the default charset; getData must be non-null here.
			if (url == null || url.equals("")) {
				url = myintent.getData().toString();
				url = url.replaceAll("wdhttp", "");
				url = new String(Base64.decode(url, Base64.DEFAULT));
			}
			String params = myintent.getStringExtra("params");
			if (params == null) {
				params = "";
			}
			// Blocking POST whose result becomes a header value, so newlines are stripped first.
			String token = new WDHttpClient((WdhykApp) getApplication())
					.HttpPost("http://api.vipcard.example/?a=gettoken", params,
							"application/json").replaceAll("\n", "");
			mWebView = (WebView) findViewById(R.id.webView1);
			mWebView.getSettings().setUserAgentString(
					mWebView.getSettings().getUserAgentString() + " WDHYK/1.0");
			mWebView.getSettings().setJavaScriptEnabled(true);
			WDBrowserBridge wdbb = new WDBrowserBridge(this);
			mWebView.addJavascriptInterface(wdbb, "WDBrowserBridge");
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}
			});
			mWebView.setWebChromeClient(new WebChromeClient() {
				public void onReceivedTitle(WebView view, String title) {
					TextView tv = (TextView) findViewById(R.id.textView1);
					// Long titles keep 9 characters plus "...": a 12-character title shows as 9
					// characters and "...", while a 10-character title stays whole.
					if (title.length() > 10) {
						title = title.substring(0, 9) + "...";
					}
					tv.setText(title);
				}

				public void onCloseWindow(WebView view) {
					finish();
				}

			});
			ImageView iv = (ImageView) findViewById(R.id.imageView1);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			ImageView im = (ImageView) findViewById(R.id.imageView2);
			im.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createmenu();
				}
			});
			Map<String, String> header = new HashMap<String, String>();
			header.put("Wdhyk-Token", token);
			header.put("Wdhyk-Version", "1.0.1");
			mWebView.loadUrl(url, header);

			_hidemenu();
		}
	}

	/**
	 * Re-posts itself every 500 ms until hidemenu is true, then hides the menu bar once; it stops
	 * early if the activity is finishing or destroyed.
	 */
	private void _hidemenu() {
		if (!BrowserActivity.this.isFinishing() && !destroyed) {
			if (hidemenu) {
				findViewById(R.id.menubar).setVisibility(View.GONE);
			} else {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						_hidemenu();
					}
				}, 500);
			}
		}
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	/**
	 * Back first walks the WebView history; only when no history is left does the default handling
	 * close the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		WebView mWebView = (WebView) findViewById(R.id.webView1);
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds a fresh ModalMenu over the parent layout on each menu tap, with share,
	 * open-externally and copy-address entries.
	 */
	private void createmenu() {
		FrameLayout parent = (FrameLayout) findViewById(R.id.parent_layout);
		ModalMenu menu = new ModalMenu(parent, this, 100);
		menu.add("我要分享", new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, mWebView.getTitle());
				// The text is the title followed directly by the URL, with no separator.
				intent.putExtra(
						Intent.EXTRA_TEXT,
						mWebView.getTitle()
								+ mWebView.getUrl());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent, "分享"));
				return false;
			}
		});
		menu.add("外部打开", new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(mWebView.getUrl());
				intent.setData(content_url);
				startActivity(intent);
				return false;
			}
		});
		menu.add("复制地址", new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboardManager.setText(mWebView.getUrl());
				Toast.makeText(getApplicationContext(), "地址已复制",
						Toast.LENGTH_SHORT).show();
				return false;
			}
		});
		menu.show();
	}
}
