package com.lanmera.wdhyk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Logs in with a mobile number and a 4-character code, then opens app.auth_ret and finishes.
 */
public class LoginActivity extends Activity {

	private int waittime = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				EditText mMobileView = (EditText) findViewById(R.id.user_id);
				String user_id = mMobileView.getText().toString();
				// Accepts exactly 11 digits starting with 1; any surrounding space fails the
				// match.
				if (!user_id.matches("^1[0-9]{10}$")) {
					Toast toast = Toast.makeText(getApplicationContext(), "请输入正确手机号", Toast.LENGTH_SHORT);
					toast.show();
				} else {
					String httpUrl = "http://api.service.example/?a=getvc&mobile="+user_id;
					WDHttpClient httpTool = new WDHttpClient((WdhykApp)getApplication());
					String strResult = httpTool.HttpGet(httpUrl);

					// A null or empty reply leaves the screen unchanged and shows no message.
					if(strResult != null && !strResult.equals("")) {
						JSONTokener jtk = new JSONTokener(strResult);
						JSONObject ret;

						try {
							ret = (JSONObject) jtk.nextValue();
							// A reply without "code" throws JSONException, which is reported below
							// as a data error.
							if(ret.get("code").equals("success")) {
								Toast.makeText(getApplicationContext(), ret.getString("data"), Toast.LENGTH_SHORT).show();
								// The countdown locks the request button for 120 seconds.
								waittime = 120;
								wait_time();
							} else {
								Toast.makeText(getApplicationContext(), ret.getString("err_msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), "数据返回错误", Toast.LENGTH_SHORT).show();
						}
					}
				}

			}
		});
		
		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				EditText mMobileView = (EditText) findViewById(R.id.user_id);
				String user_id = mMobileView.getText().toString();
				if (!user_id.matches("^1[0-9]{10}$")) {
					Toast toast = Toast.makeText(getApplicationContext(), "请输入正确手机号", Toast.LENGTH_SHORT);
					toast.show();
				} else {
					
					EditText mCKView = (EditText) findViewById(R.id.check_code);
					String check_code = mCKView.getText().toString();
					// Only the length is checked, so any four characters pass.
					if (check_code.length() != 4) {
						Toast toast = Toast.makeText(getApplicationContext(), "请输入4位验证码", Toast.LENGTH_SHORT);
						toast.show();
					} else {
						JSONObject send;
						try {
							send = new JSONObject(); 
							send.put("mobile",user_id);
							send.put("vcode",check_code);
							String post_data = send.toString();
							
							WDHttpClient httpTool = new WDHttpClient((WdhykApp)getApplication());
							String strResult = httpTool.HttpPost("http://api.service.example/?a=login", post_data, "application/json");
							JSONTokener jtk = new JSONTokener(strResult);
							JSONObject ret;
							try {
								ret = (JSONObject) jtk.nextValue();
								if(ret.get("code").equals("success")) {
									WdhykApp app = (WdhykApp)getApplication();
									
									app.auth_setuser(ret.getJSONObject("data").getString("user_mobile"));
									app.auth_setauth(ret.getJSONObject("data").getString("user_auth"));
									
									// auth_ret is the screen that sent the user here. Finishing
									// keeps back from returning to login.
									Intent intent = new Intent(getApplicationContext(), app.auth_ret);
									startActivity(intent);
									finish();
								} else {
									Toast.makeText(getApplicationContext(), ret.getString("err_msg"), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(getApplicationContext(), "数据返回错误", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}

				}
				
			}
		});
	}

	/**
	 * Each call schedules one tick on the main thread 1 s later. Ticks with waittime above 0 show
	 * it, decrement it and reschedule. From 120 the button shows "120秒" after 1 s, and the 121st
	 * tick re-enables it. The button stays enabled until the first tick.
	 */
	private void wait_time() {
		final Handler handler = new Handler(); 
		handler.postDelayed(new Runnable() {  
            public void run() {  
            	Button b_s = (Button)findViewById(R.id.sign_in_button);
            	if(waittime>0) {
            		b_s.setEnabled(false);
            		b_s.setBackgroundColor(0xff999999);
            		b_s.setText(waittime+"秒");
            		waittime--;
            		wait_time();
            	} else {
            		b_s.setEnabled(true);
            		b_s.setBackgroundColor(0xff339933);
            		b_s.setText("获取");
            	}
            }  
        }, 1000);
	}

}
