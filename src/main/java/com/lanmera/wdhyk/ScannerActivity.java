/*
 * Runs the camera preview on the layout's SurfaceView and tries to read a QR code from every
 * preview frame. The camera is opened only once the surface exists and is released on pause or
 * when the surface goes away; holder records whether a surface is available, so onResume restarts
 * the camera only then. A decoded share link opens IndexActivity and closes the scanner; any other
 * text is shown in txtScanResult and scanning goes on.
 */
package com.lanmera.wdhyk;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Scans QR codes from the camera preview. A shop's share link opens the shop (IndexActivity with
 * com_id and sub_keyword); any other text is shown.
 */
@SuppressWarnings("deprecation")
public class ScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * Share links are this prefix followed by Base64 of "com_id:sub_keyword"; IndexActivityTest
	 * builds its expected share text the same way.
	 */
	private static final String QR_PREFIX = "http://qr.vipcard.example/";
	private Camera camera;
	private SurfaceHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_scanner);
		((SurfaceView) findViewById(R.id.sfvCamera)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (holder != null) {
			startCamera();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopCamera();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		startCamera();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		this.holder = null;
		stopCamera();
	}

	private void startCamera() {
		// Keeps the calls from both surfaceCreated and onResume from opening the camera twice.
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Log.e("ScannerActivity", "camera error");
		}
	}

	private void stopCamera() {
		if (camera != null) {
			// Cleared first so that no frame is delivered after the camera is released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text;
		try {
			// Reads the frame's first width×height bytes as the luminance of the full preview,
			// with no cropping.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
			text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (Exception e) {
			return;//此帧无二维码
		}
		if (text.startsWith(QR_PREFIX)) {
			// Split with limit 2, so only the first colon separates the two parts: "100001:spring"
			// gives com_id "100001" and sub_keyword "spring", and a keyword may itself hold
			// colons. A payload without a colon falls through and is shown as text.
			String[] sub = new String(Base64.decode(text.substring(QR_PREFIX.length()), Base64.DEFAULT)).split(":", 2);
			if (sub.length == 2) {
				Intent intent = new Intent(this, IndexActivity.class);
				intent.putExtra("com_id", sub[0]);
				intent.putExtra("sub_keyword", sub[1]);
				startActivity(intent);
				// Finishing removes the scanner, so Back from the shop does not return to it.
				finish();
				return;
			}
		}
		((TextView) findViewById(R.id.txtScanResult)).setText(text);
	}
}
