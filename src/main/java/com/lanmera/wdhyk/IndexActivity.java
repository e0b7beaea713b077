/*
 * Shows a merchant's home screen: it fetches the merchant record for com_id, then builds a
 * four-column grid of icon tiles, eight fixed ones followed by links fetched from the server.
 * Whether the user is subscribed is decided by a row for com_id in the local com.db data table.
 * The toggle button either calls putsub and inserts that row, or, after confirmation, calls
 * undosub, deletes the row, calls JIMSService.deletemsgs and deletechat with "com_" plus com_id,
 * and closes the screen. Requests are made synchronously on the UI thread, and each response is a
 * JSON object whose "code" must equal "success".
 */
package com.lanmera.wdhyk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmera.jims.JIMSService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("SimpleDateFormat")
public class IndexActivity extends Activity {
	private WdhykApp app;
	/**
	 * The "data" object of the getcom response, set once in onCreate; the subscribe handler and
	 * the call and share tiles read its com_id, com_nick, com_logo, com_phone and com_bground
	 * fields.
	 */
	private JSONObject com_detail;
	String com_id = "";
	/**
	 * Defaults to "subscribe" and is sent to putsub and embedded in the share link.
	 */
	String sub_keyword = "";
	/**
	 * The current icon row; trt is the matching label row. add replaces both before every fourth
	 * tile.
	 */
	TableRow tri;
	TableRow trt;
	/**
	 * Number of tiles added so far; add uses link_num % 4 to decide when to start a new pair of
	 * rows.
	 */
	int link_num = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (WdhykApp) this.getApplication();
		// finish does not return, so the whole setup is kept in the else branch.
		if (app.user_id.equals("") || app.auth_str.equals("")) {
			finish();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_index);
			// com_id goes into every request URL and is the key of the local data table.
			this.com_id = this.getIntent().getStringExtra("com_id");
			this.sub_keyword = this.getIntent().getStringExtra("sub_keyword");
			if (sub_keyword == null || sub_keyword.equals("")) {
				sub_keyword = "subscribe";
			}

			String strResult;
			String httpUrl = "http://api.vipcard.example/?a=getcom&com_id="
					+ this.com_id;
			strResult = new WDHttpClient((WdhykApp) getApplication())
					.HttpGet(httpUrl);
			// A null or empty response is treated as having no network: the else branch at the end
			// shows a toast and finishes.
			if (strResult != null && !strResult.equals("")) {
				JSONTokener jtk = new JSONTokener(strResult);
				JSONObject ret = null;
				try {
					// A response that is not a JSON object fails this cast and a missing "code"
					// makes get throw; the catch below handles both with a toast and finish.
					ret = (JSONObject) jtk.nextValue();
					if (!ret.get("code").equals("success")) {
						Toast.makeText(getApplicationContext(),
								ret.getString("err_msg") + "",
								Toast.LENGTH_SHORT).show();
						this.finish();
						return;
					} else {
						com_detail = ret.getJSONObject("data");
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "获取数据返回错误！",
							Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				ImageView iv = (ImageView) findViewById(R.id.imageView1);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				final ImageView im = (ImageView) findViewById(R.id.imageView2);
				im.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// isSub is checked at click time, so each tap acts on the table as left by
						// earlier taps on this screen.
						if (isSub()) {
							AlertDialog.Builder confirm = new AlertDialog.Builder(
									IndexActivity.this);
							confirm.setTitle("提醒");
							confirm.setMessage("确定取消关注吗？");
							confirm.setPositiveButton("是",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											String strResult;
											String httpUrl = "http://api.vipcard.example/?a=undosub&com_id="
													+ com_id;
											strResult = new WDHttpClient(
													(WdhykApp) getApplication())
													.HttpGet(httpUrl);
											if (strResult != null
													&& !strResult.equals("")) {
												JSONTokener jtk = new JSONTokener(
														strResult);
												JSONObject ret = null;
												try {
													ret = (JSONObject) jtk
															.nextValue();
													if (ret.get("code").equals(
															"success")) {
														// The local row is removed only after the server
														// reports success, which keeps the table in step
														// with the server.
														SQLiteDatabase comdb = SQLiteDatabase
																.openOrCreateDatabase(
																		app.data_path
																				+ "/com.db",
																		null);
														comdb.execSQL(
																"DELETE FROM data WHERE com_id=?",
																new Object[] { com_id });

														comdb.close();
														JIMSService
																.deletemsgs("com_"
																		+ com_id);
														JIMSService
																.deletechat("com_"
																		+ com_id);
														// The toast uses the application context, so it
														// still shows after finish.
														IndexActivity.this
																.finish();
														Toast.makeText(
																getApplicationContext(),
																"取消关注成功！",
																Toast.LENGTH_SHORT)
																.show();
													} else {
														Toast.makeText(
																getApplicationContext(),
																ret.getString("err_msg")
																		+ "",
																Toast.LENGTH_SHORT)
																.show();
													}
												} catch (Exception e) {
													e.printStackTrace();
													Toast.makeText(
															getApplicationContext(),
															"操作失败，请稍后再试！",
															Toast.LENGTH_SHORT)
															.show();
												}
											}
										}
									});
							// "否" only closes the dialog.
							confirm.setNegativeButton("否", null).create();
							confirm.show();
						} else {

							// Subscribing needs no confirmation; sub_keyword goes to the server
							// with the request.
							String strResult;
							String httpUrl = "http://api.vipcard.example/?a=putsub&com_id="
									+ com_id + "&sub_keyword=" + sub_keyword;
							strResult = new WDHttpClient((WdhykApp) getApplication())
									.HttpGet(httpUrl);
							if (strResult != null && !strResult.equals("")) {
								JSONTokener jtk = new JSONTokener(strResult);
								JSONObject ret = null;
								try {
									ret = (JSONObject) jtk.nextValue();
									if (ret.get("code").equals("success")) {
										// 关注
										SimpleDateFormat sdf = new SimpleDateFormat(
												"yyyy-MM-dd HH:mm:ss");
										// Values follow the INSERT column order, and com_lastdate
										// is the current local time; a missing field makes
										// getString throw, which the catch reports as a failed
										// operation.
										Object[] newdata = {
												com_detail.getString("com_id"),
												com_detail.getString("com_nick"),
												com_detail.getString("com_logo"),
												com_detail.getString("com_phone"),
												com_detail.getString("com_bground"),
												sdf.format(new Date()) };
										SQLiteDatabase comdb = SQLiteDatabase
												.openOrCreateDatabase(
														app.data_path
																+ "/com.db",
														null);
										comdb.execSQL(
												"INSERT INTO data(`com_id`,`com_nick`,`com_logo`,`com_phone`,`com_bground`,`com_lastdate`)VALUES(?,?,?,?,?,?)",
												newdata);
										comdb.close();
										// Switches the toggle to checked and hides the guide
										// overlay without rebuilding the screen.
										im.setImageResource(R.drawable.checkbox_checked);
										findViewById(R.id.modal_guid)
												.setVisibility(View.GONE);
										Toast.makeText(getApplicationContext(),
												"关注成功！", Toast.LENGTH_SHORT)
												.show();
									} else {
										Toast.makeText(
												getApplicationContext(),
												ret.getString("err_msg") + "",
												Toast.LENGTH_SHORT).show();
									}
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(getApplicationContext(),
											"操作失败，请稍后再试！",
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				});
				// Initial state: when subscribed, the guide overlay is hidden, and for com_id
				// "100000" the toggle is also hidden, so that subscription cannot be undone here.
				if (this.isSub()) {
					if (this.com_id.equals("100000")) {
						im.setVisibility(View.GONE);
					}
					findViewById(R.id.modal_guid)
							.setVisibility(View.GONE);
				} else {
					im.setImageResource(R.drawable.checkbox_unchecked);
					// When not subscribed, the guide overlay stays until touched; returning true
					// consumes the touch so it does not reach the tiles underneath.
					findViewById(R.id.modal_guid)
							.setOnTouchListener(new View.OnTouchListener() {
								public boolean onTouch(View v, MotionEvent event) {
									findViewById(R.id.modal_guid)
											.setVisibility(View.GONE);
									return true;
								}
							});
				}
				// A missing com_nick only leaves the title unset; the screen still loads.
				try {
					((TextView) findViewById(R.id.textView1)).setText(com_detail
							.getString("com_nick"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs only after com_detail is set, because the call and share tiles read it.
				this.initView();
			} else {
				Toast.makeText(getApplicationContext(), "获取失败，请先连接网络！",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	/**
	 * Tiles are placed in call order, four per row, so the eight fixed tiles fill two full rows
	 * and server links start on the third. Three fixed tiles work only when subscribed.
	 */
	private void initView() {
		this.add("会员卡", R.drawable.contact_card, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A gated tile shows a toast instead of opening its page.
				if (!isSub()) {
					Toast.makeText(getApplicationContext(), "关注后才可使用此功能！",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(IndexActivity.this,
							BrowserActivity.class);
					intent.putExtra("url",
							"http://api.vipcard.example/mycard.php?com_id=" + com_id);
					intent.putExtra("params", "");
					IndexActivity.this.startActivity(intent);
				}
			}
		});
		this.add("客服热线", R.drawable.phone_2, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// ACTION_CALL dials directly and needs the CALL_PHONE permission; a missing
					// com_phone is only logged.
					Intent phoneIntent = new Intent("android.intent.action.CALL",
							Uri.parse("tel:" + com_detail.getString("com_phone")));
					IndexActivity.this.startActivity(phoneIntent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		this.add("在线客服", R.drawable.spechbubble_2, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isSub()) {
					Toast.makeText(getApplicationContext(), "关注后才可使用此功能！",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(IndexActivity.this,
							SmsActivity.class);
					intent.putExtra("com_id", com_id);
					intent.putExtra("msg_auto", "");
					IndexActivity.this.startActivity(intent);
				}
			}
		});
		this.add("信息设置", R.drawable.set, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isSub()) {
					Toast.makeText(getApplicationContext(), "关注后才可使用此功能！",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(IndexActivity.this,
							BrowserActivity.class);
					intent.putExtra("url",
							"http://api.vipcard.example/portset.php?com_id=" + com_id);
					intent.putExtra("params", "");
					IndexActivity.this.startActivity(intent);
				}
			}
		});
		this.add("所有门店", R.drawable.home_white, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IndexActivity.this,
						BrowserActivity.class);
				intent.putExtra("url",
						"http://api.vipcard.example/comshop.php?com_id=" + com_id);
				intent.putExtra("params", "");
				IndexActivity.this.startActivity(intent);
			}
		});
		this.add("附近门店", R.drawable.pin_map, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IndexActivity.this,
						NShopActivity.class);
				intent.putExtra("com_id", com_id);
				intent.putExtra("cat_id", "");
				IndexActivity.this.startActivity(intent);
			}
		});
		this.add("关于我们", R.drawable.info, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IndexActivity.this,
						BrowserActivity.class);
				intent.putExtra("url",
						"http://api.vipcard.example/cominfo.php?com_id=" + com_id);
				intent.putExtra("params", "");
				IndexActivity.this.startActivity(intent);
			}
		});
		this.add("我要分享", R.drawable.share, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String com_nick = com_detail.getString("com_nick");
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, com_nick);
					// The link ends with the Base64 of com_id, a colon and sub_keyword, such as
					// "7:subscribe"; with DEFAULT flags the encoded text ends in a newline.
					intent.putExtra(Intent.EXTRA_TEXT, "使用万店会员卡关注#"
							+ com_nick
							+ "#马上领取专属会员卡！http://qr.vipcard.example/"
							+ Base64.encodeToString(
									(com_id + ":" + sub_keyword).getBytes(),
									Base64.DEFAULT));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(Intent.createChooser(intent, "分享"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		String strResult;
		// A failed or non-success link fetch leaves only the fixed tiles; each entry needs
		// link_name, link_icon and link_url.
		String httpUrl = "http://api.vipcard.example/?a=getlink&com_id=" + this.com_id;
		strResult = new WDHttpClient((WdhykApp) getApplication()).HttpGet(httpUrl);
		if (strResult != null && !strResult.equals("")) {
			JSONTokener jtk = new JSONTokener(strResult);
			JSONObject ret = null;
			try {
				ret = (JSONObject) jtk.nextValue();
				if (ret.get("code").equals("success")) {
					JSONArray links = ret.getJSONArray("data");
					for (int j = 0; j < links.length(); j++) {
						// final lets each listener keep its own entry; link_url is read when the
						// tile is tapped.
						final JSONObject link = links.getJSONObject(j);
						this.add(link.getString("link_name"),
								link.getString("link_icon"),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(IndexActivity.this,
												BrowserActivity.class);
										try {
											intent.putExtra("url",
													link.getString("link_url"));
											intent.putExtra("params", "");
											IndexActivity.this.startActivity(intent);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Adds one tile: an image in the icon row and a label under it. Width is a quarter of the
	 * screen and height is 80 dp, so a 1080 px screen at density 3 gives 270 by 240 px tiles. When
	 * link_num is 0, 4, 8 and so on, a new icon row and label row are appended to the table first.
	 */
	private void add(String title, Object icon, View.OnClickListener onClickListener) {
		TableLayout href_table = (TableLayout) findViewById(R.id.href_list);
		Display display = this.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = this.dpitopx(80);
		width = width / 4;
		if (link_num % 4 == 0) {
			tri = new TableRow(this);
			trt = new TableRow(this);
			href_table.addView(tri);
			href_table.addView(trt);
		}
		ImageView smv = new ImageView(this);
		// A String icon is a URL: the link drawable shows until HttpImage.newtask loads it.
		// Otherwise the icon must be an Integer drawable id, and any other type fails the cast.
		if (icon instanceof String) {
			smv.setImageResource(R.drawable.link);
			HttpImage.newtask((WdhykApp) getApplication(), smv, (String) icon);
		} else {
			smv.setImageResource((Integer) icon);
		}
		smv.setOnClickListener(onClickListener);
		tri.addView(smv);
		// getLayoutParams is non-null only after addView gives the view its parent's defaults, so
		// addView must come first.
		ViewGroup.LayoutParams params = smv.getLayoutParams();
		params.width = width;
		params.height = height;
		smv.setLayoutParams(params);
		smv.setPadding(this.dpitopx(10), this.dpitopx(20), this.dpitopx(10),
				this.dpitopx(10));
		TextView smt = new TextView(this);
		smt.setGravity(android.view.Gravity.CENTER_HORIZONTAL
				| android.view.Gravity.CENTER_VERTICAL);
		smt.setWidth(width);
		smt.setText(title);
		smt.setTextColor(Color.WHITE);
		// Label size is 8 dp in pixels, such as 16 px at density 2.
		smt.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.dpitopx(8));
		trt.addView(smt);
		link_num++;
	}

	/**
	 * Counts rows for com_id and, on every call, also stamps com_lastdate with the current time;
	 * the UPDATE changes nothing when no row exists. The database is opened and closed on each
	 * call.
	 */
	private boolean isSub() {
		SQLiteDatabase comdb = SQLiteDatabase.openOrCreateDatabase(app.data_path
				+ "/com.db", null);
		Cursor c = comdb.rawQuery("SELECT * FROM data WHERE com_id=?",
				new String[] { com_id });
		int cc = c.getCount();
		c.close();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		comdb.execSQL("UPDATE data SET com_lastdate=? WHERE com_id=?",
				new String[] { sdf.format(new Date()), com_id });
		comdb.close();
		return (cc > 0);
	}

	/**
	 * Multiplies by density and truncates: 10 dp gives 15 px at density 1.5, and 10 dp at density
	 * 2.625 gives 26.
	 */
	private int dpitopx(int dpi) {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return (int) (dpi * dm.density);
	}

}
