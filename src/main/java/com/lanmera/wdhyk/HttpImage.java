/*
 * Fetches a picture by URL on a new thread, stores it in app.cache_path under the hex MD5 of the
 * URL, decodes it from that file and posts the bitmap to the ImageView through a Handler bound to
 * the calling thread. A file already cached is reused without any download, and any exception only
 * logs the URL.
 */
package com.lanmera.wdhyk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Loads a remote picture into an ImageView: fetched off the main thread, kept under
 * app.cache_path and taken from there next time. The placeholder stays when it fails.
 */
public class HttpImage {
	private static final String TAG = "HttpImage";

	public static void newtask(final WdhykApp app, final ImageView iv, final String url) {
		// Created on the caller's thread, so newtask must be called from a thread with a Looper
		// (the main thread) for the bitmap to be set there.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String name = new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("utf-8"))).toString(16);
					File file = new File(app.cache_path, name);
					if (!file.exists()) {
						//先下载到临时文件，完整后再放入缓存
						File tmp = new File(app.cache_path, name + ".tmp");
						InputStream is = new URL(url).openStream();
						FileOutputStream os = new FileOutputStream(tmp);
						byte[] buffer = new byte[4096];
						int len;
						while ((len = is.read(buffer)) > 0) {
							os.write(buffer, 0, len);
						}
						os.close();
						is.close();
						// The cache name appears only once the whole body has been written, so a
						// file under that name is one whose download finished.
						tmp.renameTo(file);
					}
					final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
					// A file that does not decode leaves the placeholder in place.
					if (bitmap != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								iv.setImageBitmap(bitmap);
							}
						});
					}
				} catch (Exception e) {
					Log.e(TAG, "image error: " + url);
				}
			}
		}).start();
	}
}
