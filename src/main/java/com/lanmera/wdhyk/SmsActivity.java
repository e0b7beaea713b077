/*
 * Runs a chat screen for one conversation keyed by com_id. onCreate checks the login state, reads
 * the conversation's nick and logo from com.db, builds the smiley picker and input handlers,
 * renders the latest ten messages from JIMSService, and then starts polling. Each message is
 * decoded from JSON and drawn by addtext_l (sent by "com_"+com_id), addtext_r (any other sender)
 * or addnews. All three pass the content through ParseString, which turns [img] markers into
 * smileys and URLs into links. The send button writes that same marker format from the ImageSpans
 * in the input. sms_dateline is the shared cursor: older messages page in on scroll before index
 * 0, and new ones are polled after index 1.
 */
package com.lanmera.wdhyk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmera.jims.JIMSMsg;
import com.lanmera.jims.JIMSService;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SmsActivity extends Activity{
	private WdhykApp app;
	
	/**
	 * Set from the "com_id" intent extra. It is the key for the com.db row, and with a "com_"
	 * prefix it names the JIMSService chat.
	 */
	String com_id = "";
	/**
	 * Index 0 is the cursor passed as the "before" bound when paging older messages on scroll.
	 * Index 1 is the "after" bound used by loadnewsms polling.
	 */
	String sms_dateline[] = {"",""};//最旧消息，最新消息
	
	/**
	 * Holds only "com_nick" and "com_logo", filled from com.db in onCreate. The screen is closed
	 * before use if the row is absent.
	 */
	Map<String,Object> com_detail = new HashMap<String,Object>();
	Timer timer_recv = new Timer();
	/**
	 * Set in onDestroy; loadnewsms checks it to end its self-rescheduling chain.
	 */
	boolean destroyed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (WdhykApp) getApplication();
		// Without a logged-in user (either value empty) the screen closes before any database or
		// view work.
		if(app.user_id.equals("") || app.auth_str.equals("")){
			finish();
			return;
		}
		
		com_id = getIntent().getStringExtra("com_id");
		
	    SQLiteDatabase comdb = SQLiteDatabase.openOrCreateDatabase(app.data_path+"/com.db", null);
	    // Exactly one row per com_id is expected. A missing row closes the activity, so later code
	    // can rely on com_detail being filled.
	    Cursor com = comdb.rawQuery("SELECT * FROM data WHERE com_id=?", new String[]{com_id});
	    if(com.getCount()>0){
	    	com.moveToFirst();
	    	com_detail.put("com_nick", com.getString(com.getColumnIndex("com_nick")));
	    	com_detail.put("com_logo", com.getString(com.getColumnIndex("com_logo")));
	    	
	        com.close();
	    	comdb.close();
	    }else{
	        com.close();
	    	comdb.close();
	    	finish();
	    	return;
	    }
	    
        // requestWindowFeature must run before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
        setContentView(R.layout.activity_sms);
        
		final ImageView iv = (ImageView) this.findViewById(R.id.imageView1);
		iv.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		
		final ImageView ih = (ImageView) this.findViewById(R.id.imageView2);
		ih.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(SmsActivity.this,IndexActivity.class);
				intent.putExtra("com_id", com_id);
				startActivity(intent);
			}
		});
		
        TableLayout smile_table = (TableLayout) findViewById(R.id.smiletable);
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        // Each smiley cell gets a sixth of the screen width, so six fit per row. For example, a
        // 1080 px screen gives 180 px cells.
        width = width / 6;

        TableRow tr = new TableRow(this);
		try {
			// Every file in the assets "smiley" folder becomes a button. Its click inserts that
			// asset path into the input through addsmile.
			final String[] smiles = this.getAssets().list("smiley");
	        
			for (int i = 0; i < smiles.length; i++) {
                ImageView smv = new ImageView(this);
                final String path = "smiley/" + smiles[i];
                InputStream is = this.getAssets().open(path);
                Drawable d = Drawable.createFromStream(is, "");
                is.close();
                // dpitopx scales to the screen. At density 2.0, 26 dp gives bounds of 52 by 52 px.
                d.setBounds(0, 0, dpitopx(26), dpitopx(26));
                smv.setImageDrawable(d);
                smv.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						addsmile(path);
					}
                });
                tr.addView(smv);
                
                // The LayoutParams exist only after tr.addView, so this resize must follow the
                // add.
                LayoutParams params = smv.getLayoutParams();
                params.width = width;
                params.height = 60;
                smv.setLayoutParams(params);
                smv.setPadding(5, 5, 5, 5);

                //每行6个表情
                if ((i + 1) % 6 == 0) {
                	// A row is committed after every sixth icon (i = 5, 11, ...), and a fresh row
                	// starts. The addView after the loop commits the last, partial row.
                	smile_table.addView(tr);
                    tr = new TableRow(this);
                }
            }
            smile_table.addView(tr);
            
            
			ScrollView smile_scroll = (ScrollView) this.findViewById(R.id.scrollView1);
			// The smiley panel starts hidden.
			smile_scroll.setVisibility(View.GONE);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		ImageView ev = (ImageView) this.findViewById(R.id.imageView3);
		ev.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				ScrollView smile_scroll = (ScrollView) SmsActivity.this.findViewById(R.id.scrollView1);
				// This toggles between GONE and VISIBLE. The keyboard is hidden so the
				// panel and the keyboard are not both shown.
				smile_scroll.setVisibility(smile_scroll.getVisibility()==View.GONE ? View.VISIBLE : View.GONE);
				
		    	InputMethodManager imm = (InputMethodManager) SmsActivity.this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			}
		});
		EditText edit = (EditText) this.findViewById(R.id.editText1);
		// Gaining focus closes the smiley panel so it does not sit under the keyboard. Losing
		// focus hides the keyboard.
		edit.setOnFocusChangeListener(new OnFocusChangeListener(){
			public void onFocusChange(View v, boolean h) {
				if(h){
					ScrollView smile_scroll = (ScrollView) SmsActivity.this.findViewById(R.id.scrollView1);
					smile_scroll.setVisibility(View.GONE);
				}else{
			    	InputMethodManager imm = (InputMethodManager) SmsActivity.this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			    	imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}
			}
		});
		
		Button bt = (Button) this.findViewById(R.id.button1);
		bt.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				EditText edit = (EditText) SmsActivity.this.findViewById(R.id.editText1);
				Editable etb = edit.getText();
				// An empty input only shows a toast; nothing is sent.
				if(etb.toString().equals("")){
					Toast.makeText(SmsActivity.this.getApplicationContext(), "请输入信息", Toast.LENGTH_SHORT).show();
					return;
				}
				
				int tl = etb.length();
				String ss = "";
				// The text is walked one character at a time. A character covered by an ImageSpan
				// becomes "[img]source[img]", and ParseString splits on that same marker. For
				// example, "hi" + smiley gives "hi[img]smiley/x.png[img]".
				for(int i=1;i<=tl;i++){
					ImageSpan[] sps = etb.getSpans(i-1, i, ImageSpan.class);
					if(sps.length == 0){
						ss += etb.charAt(i-1);
					}else{
						ss += "[img]"+sps[0].getSource()+"[img]";
					}
				}

		    	// The keyboard and smiley panel are both closed before sending, so the chat area
		    	// is fully visible again.
		    	InputMethodManager imm = (InputMethodManager) SmsActivity.this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

				ScrollView smile_scroll = (ScrollView) SmsActivity.this.findViewById(R.id.scrollView1);
				smile_scroll.setVisibility(View.GONE);
				
				// The payload is a JSON object with type "text", the marker-encoded content and an
				// empty "from". The render code reads these same keys back.
				JSONObject msgobj = new JSONObject();
				try {
					msgobj.put("type", "text");
					msgobj.put("content", ss);
					msgobj.put("from", "");
					ss = msgobj.toString();
				
					// SendMsg's boolean decides the outcome. On true the input is cleared and the
					// view scrolled down. On false the text stays and a toast is shown.
					if(JIMSService.SendMsg("com_"+com_id, ss)){
						edit.setText("");
						scrolltobottom();
					}else{
						Toast.makeText(SmsActivity.this.getApplicationContext(), "发送失败，请稍后再试！", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		TextView tv = (TextView) this.findViewById(R.id.textView1);
		tv.setText((String)com_detail.get("com_nick"));
		

		// Fetches up to ten messages with no date bounds. The first one's dateline becomes the
		// newest cursor, and each later one overwrites the oldest cursor. Because up=true inserts
		// every message at the top, the last list item ends up highest on screen.
		List<JIMSMsg> smslist = JIMSService.getmsglist("com_"+com_id, null, null, "10");
		for(int i=0;i<smslist.size();i++){
			if(i == 0) sms_dateline[1] = smslist.get(i).dateline;
			sms_dateline[0] = smslist.get(i).dateline;
			
			try {
				JSONObject msg  = (JSONObject)new JSONTokener(smslist.get(i).msg).nextValue();
				String type = msg.getString("type").trim();
				if(type.equals("text")){
					// A sender equal to "com_"+com_id is drawn on the left with the conversation
					// logo. Any other sender is drawn on the right without a logo.
					if(smslist.get(i).from.equals("com_"+com_id)){
						addtext_l(msg.getString("content"),(String)com_detail.get("com_logo"),smslist.get(i).dateline,msg.getString("from"),true);
					}else{
						addtext_r(msg.getString("content"),null,smslist.get(i).dateline,"",true);
					}
				}else if(type.equals("news")){
					addnews(msg.getString("content"),msg.getString("picture"),smslist.get(i).dateline,msg.getString("from"),msg.getString("url"),true);
				}else{
					addtext_l("抱歉！本版本无法显示此消息，请升级！http://qr.example",(String)com_detail.get("com_logo"),smslist.get(i).dateline,msg.getString("from"),true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		ScrollView sv = (ScrollView) findViewById(R.id.scrollView2);
		sv.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch(motionEvent.getAction()) {
				case MotionEvent.ACTION_MOVE: 
					int scrollY = view.getScrollY();  
					int height = view.getHeight();  
					int scrollViewMeasuredHeight = ((ScrollView)view).getChildAt(0).getMeasuredHeight();  
	
					// While dragging within 100 px of the top, one older message (before
					// sms_dateline[0]) is loaded and prepended. Each drag event near the top can
					// fetch another.
					if(scrollY<100){
						List<JIMSMsg> smslist = JIMSService.getmsglist("com_"+com_id, null, sms_dateline[0], "1");
						for(int i=0;i<smslist.size();i++){
							sms_dateline[0] = smslist.get(i).dateline;
							
							try {
								JSONObject msg  = (JSONObject)new JSONTokener(smslist.get(i).msg).nextValue();
								String type = msg.getString("type").trim();
								if(type.equals("text")){
									if(smslist.get(i).from.equals("com_"+com_id)){
										addtext_l(msg.getString("content"),(String)com_detail.get("com_logo"),smslist.get(i).dateline,msg.getString("from"),true);
									}else{
										addtext_r(msg.getString("content"),null,smslist.get(i).dateline,"",true);
									}
								}else if(type.equals("news")){
									addnews(msg.getString("content"),msg.getString("picture"),smslist.get(i).dateline,msg.getString("from"),msg.getString("url"),true);
								}else{
									addtext_l("抱歉！本版本无法显示此消息，请升级！http://qr.example",(String)com_detail.get("com_logo"),smslist.get(i).dateline,msg.getString("from"),true);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// When the content is more than 100 px taller than the view, this
							// scrolls down 100 px so the prepended item does not pull the view to
							// the very top.
							if(scrollViewMeasuredHeight> height+100) view.scrollTo(0, scrollY+100);
						}
						// Returning false leaves the touch to the ScrollView, so normal scrolling
						// still works.
						return false;
					}
					break; 
				} 
				return false;
			}
		});
		
		// Starts the one-second polling chain. The scroll is posted after a delay so the history
		// views are laid out first.
		loadnewsms();
		scrolltobottom();
	}
	
	@Override
	@SuppressLint("SimpleDateFormat") public void onResume() {
		super.onResume();

	    SQLiteDatabase comdb = SQLiteDatabase.openOrCreateDatabase(app.data_path+"/com.db", null);
	    // The row count is read before the UPDATE. A row deleted while the screen was away leads
	    // to finish() after the timestamp write.
	    Cursor c = comdb.rawQuery("SELECT * FROM data WHERE com_id=?", new String[]{com_id});
	    int cc = c.getCount();
	    c.close();
	    
		// com_lastdate is stored as text in yyyy-MM-dd HH:mm:ss form, which sorts the same way as
		// time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		comdb.execSQL("UPDATE data SET com_lastdate=? WHERE com_id=?",new String[]{sdf.format(new Date()),com_id});
	    
    	comdb.close();

	    if(cc==0){
	    	finish();
	    }
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		// Setting destroyed stops loadnewsms at its next run. Handler posts already queued still
		// run once but return at the guard.
		timer_recv.cancel();
		super.onDestroy();
	}
	
	protected void addsmile(String path){
		// Html.ImageGetter to be used with fromHtml
		ImageGetter imageGetter = new Html.ImageGetter() {
			public Drawable getDrawable(String source) {
				Drawable  drawable = null;  
				try {  
					InputStream is = SmsActivity.this.getAssets().open(source);
					drawable = Drawable.createFromStream(is, "");
					is.close();
					int w = drawable.getIntrinsicWidth();
					int h = drawable.getIntrinsicHeight();
					// Height is fixed at 26 dp and width keeps the aspect ratio. Example: a 64x32
					// image at density 2.0 gives height 52 and width 64*52/32 = 104.
					drawable.setBounds(0, 0, w*dpitopx(26)/h, dpitopx(26));  
				} catch (IOException e) {  
					e.printStackTrace();
				}  
				return drawable;
			};
		};
		
		EditText edit = (EditText) this.findViewById(R.id.editText1);
		Spanned str = Html.fromHtml("<img src='"+path+"'/>", imageGetter, null);
		// The image is appended at the end of the text, not at the cursor.
		edit.append(str);
	}

	
	/**
	 * This polls once a second for messages newer than sms_dateline[1] and appends them at the
	 * bottom. It reschedules itself until the activity is finishing or destroyed.
	 */
	protected void loadnewsms(){
		if(isFinishing() || destroyed) return;
		Log.d(this.getClass().getName(), "loadnewsms");

		ScrollView sv = (ScrollView) findViewById(R.id.scrollView2);
		int scrollY = sv.getScrollY();  
		int height = sv.getHeight();  
		// These three values are read before adding anything. The auto-scroll test below therefore
		// reflects where the user was before the new messages arrived.
		int scrollViewMeasuredHeight = sv.getChildAt(0).getMeasuredHeight();  
		
		// Asks for at most one message newer than sms_dateline[1]. Advancing the cursor as each
		// message arrives keeps it from being fetched again.
		List<JIMSMsg> smslist = JIMSService.getmsglist("com_"+com_id, sms_dateline[1], null, "1");
		for(int i=0;i<smslist.size();i++){
			sms_dateline[1] = smslist.get(i).dateline;
			try {
				JSONObject msg  = (JSONObject)new JSONTokener(smslist.get(i).msg).nextValue();
				String type = msg.getString("type").trim();
				if(type.equals("text")){
					if(smslist.get(i).from.equals("com_"+com_id)){
						addtext_l(msg.getString("content"),(String)com_detail.get("com_logo"),smslist.get(i).dateline,msg.getString("from"),false);
					}else{
						addtext_r(msg.getString("content"),null,smslist.get(i).dateline,"",false);
					}
				}else if(type.equals("news")){
					addnews(msg.getString("content"),msg.getString("picture"),smslist.get(i).dateline,msg.getString("from"),msg.getString("url"),false);
				}else{
					addtext_l("抱歉！本版本无法显示此消息，请升级！http://qr.example",(String)com_detail.get("com_logo"),smslist.get(i).dateline,msg.getString("from"),false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Near-bottom test with 50 px slack. Example: scrollY 900 + height 600 = 1500 ≥ 1520 −
			// 50 = 1470, so the view follows the new message.
			if((scrollY+height)>=(scrollViewMeasuredHeight-50)) scrolltobottom();	//假如本来已经在最底部，自动滚到最底部
		}
		
		// Called on every poll, even when nothing new arrived.
		JIMSService.resetchat("com_"+com_id);

		// The Handler is created on the thread running loadnewsms, which is the UI thread here.
		// The next poll and its view changes therefore run there too.
		final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
        	public void run() {
        		loadnewsms();
        	}
        };
        handler.postDelayed(runnable, 1000);
	}
	
	protected void scrolltobottom(){
		// A 500 ms delay lets the views just added be laid out before fullScroll measures the
		// content height.
		final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
        	public void run() {
        		ScrollView sv = (ScrollView) SmsActivity.this.findViewById(R.id.scrollView2);
        		sv.fullScroll(ScrollView.FOCUS_DOWN);//滚动到底部 
    		}
    	};
        handler.postDelayed(runnable, 500);
	}
	
	protected Editable ParseString(String str){
		EditText edit = new EditText(this);
		Editable s = edit.getText();
		
		// The marker wraps each image source, so odd indices are sources and even ones are text.
		// Example: "a[img]s.png[img]b" splits into ["a","s.png","b"].
		String[] strs = str.split("\\[img\\]");
		
		// Html.ImageGetter to be used with fromHtml
		ImageGetter imageGetter = new Html.ImageGetter() {
			public Drawable getDrawable(String source) {
				Drawable  drawable = null;  
				try {  
					InputStream is = SmsActivity.this.getAssets().open(source);
					drawable = Drawable.createFromStream(is, "");
					is.close();
					int w = drawable.getIntrinsicWidth();
					int h = drawable.getIntrinsicHeight();
					drawable.setBounds(0, 0, w*dpitopx(26)/h, dpitopx(26));  
				} catch (IOException e) {  
					e.printStackTrace();
				}  
				return drawable;
			};
		};
		
		for(int i=0;i<strs.length;i++){
			if(i%2==1){
				// The source is HTML-escaped so quotes or angle brackets in it cannot break the
				// img tag.
				Spanned sa = Html.fromHtml("<img src='"+TextUtils.htmlEncode(strs[i])+"'/>", imageGetter, null);
				s.append(sa);
			}else{
				Pattern pattern = Pattern.compile("(http://|https://){1}[\\S]+");
				Matcher matcher = pattern.matcher(strs[i]);
				if(matcher.groupCount()>0){
					int ll = 0;
					while(matcher.find()) {
						String group = matcher.group();
						int ls = strs[i].indexOf(group, ll);
						if(ls-ll>0){
							String dd = strs[i].substring(ll, ls);
							s.append(dd);
						}
		
						// The link target is "wdhttp:" plus the Base64 of the URL bytes, while the
						// visible text is the escaped URL. A handler for that scheme has to decode
						// Base64 to get the address.
						Spanned alink = Html.fromHtml("<font color=\"#000099\"><a href=\"wdhttp:"+Base64.encodeToString(group.getBytes(), Base64.DEFAULT)+"\">"+TextUtils.htmlEncode(group)+"</a></font>");
						s.append(alink);
						
						ll = ls+group.length();
					}
					if(ll<strs[i].length()){
						String dd = strs[i].substring(ll);
						s.append(dd);
					}
				}else{
					s.append(strs[i]);
				}
			}
		}
		
		return s;
	}
	
	protected int addnews(String text, String logo,String date,String from,final String url,boolean up){
		ScrollView sv = (ScrollView) findViewById(R.id.scrollView2);
		// Content height is taken before and after adding, and the difference is returned. The
		// callers shown ignore it.
		int h1 = sv.getChildAt(0).getHeight();
		
		LinearLayout sms = new LinearLayout(this);
		sms.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,1.0f);
		lp.setMargins(dpitopx(14), dpitopx(14), dpitopx(14), 0);
		sms.setLayoutParams(lp);
		
		ImageView smv = new ImageView(this);
		
		TextView smt = new TextView(this);
		smt.setText(this.ParseString(text));
		smt.setPadding(dpitopx(6), dpitopx(6), dpitopx(6), dpitopx(6));
		smt.setMinHeight(dpitopx(40));
		smt.setGravity(Gravity.CENTER_VERTICAL);
		smt.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,1.0f));

		smv.setImageResource(R.drawable.nopic);
		if(logo!=null) HttpImage.newtask((WdhykApp)getApplication(),smv,logo);
		
		// The picture is full width and 168 dp tall, center-cropped. It shows the nopic
		// placeholder until HttpImage replaces it.
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpitopx(168));
		lp1.setMargins(0,0,0,0);
		smv.setLayoutParams(lp1);
		smv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		smv.setPadding(0, 0, 0, 0);
		
		sms.addView(smv);
		sms.addView(menu_line());
		sms.addView(smt);
		
		sms.setBackgroundColor(Color.WHITE);
		
		// Only a non-empty url makes the card clickable. A click opens BrowserActivity with that
		// url and empty params.
		if(url!=null&&!url.equals("")){
			sms.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
	    			Intent intent = new Intent(SmsActivity.this,BrowserActivity.class);
	    			intent.putExtra("url", url);
	    			intent.putExtra("params", "");
	    			startActivity(intent);
				}
			});
		}

		// With up, the card goes to index 0 and its date row to index 1. This keeps the pair
		// together at the top when older items are prepended.
		if(up){
			LinearLayout sms_list = (LinearLayout) findViewById(R.id.sms_list);
			sms_list.addView(sms,0);
		}else{
			LinearLayout sms_list = (LinearLayout) findViewById(R.id.sms_list);
			sms_list.addView(sms);
		}

		sms = new LinearLayout(this);
		sms.setOrientation(LinearLayout.VERTICAL);
		sms.setPadding(dpitopx(14), 0, dpitopx(14), dpitopx(14));

		TextView smt1 = new TextView(this);
		smt1.setText(date);
		sms.addView(smt1);
		
		if(from!=null&&!from.equals("")){
			TextView smt2 = new TextView(this);
			smt2.setText(""+from);
			smt2.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
					}
			});
			sms.addView(smt2);
		}
		if(up){
			LinearLayout sms_list = (LinearLayout) findViewById(R.id.sms_list);
			sms_list.addView(sms,1);
		}else{
			LinearLayout sms_list = (LinearLayout) findViewById(R.id.sms_list);
			sms_list.addView(sms);
		}
		
		sv = (ScrollView) findViewById(R.id.scrollView2);
		int h2 = sv.getChildAt(0).getHeight();
		return h2-h1;
	}
	
	/**
	 * Draws a left-side bubble: a 40 dp avatar, a 20 dp tail image and the parsed text, followed
	 * by a date/sender row. It is placed at the top or bottom by up, and returns the content
	 * height change.
	 */
	protected int addtext_l(String text, String logo,String date,String from,boolean up){
		ScrollView sv = (ScrollView) findViewById(R.id.scrollView2);
		int h1 = sv.getChildAt(0).getHeight();
		
		LinearLayout sms = new LinearLayout(this);
		
		ImageView smv = new ImageView(this);
		ImageView smv1 = new ImageView(this);
		
		TextView smt = new TextView(this);
		smt.setText(this.ParseString(text));
		smt.setMinHeight(dpitopx(40));
		smt.setBackgroundResource(R.drawable.sms_back_simple);
		smt.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
        // LinkMovementMethod makes the spans built by ParseString respond to taps.
        smt.setMovementMethod(LinkMovementMethod.getInstance());
		
		smv.setImageResource(R.drawable.user);
		
		// The user icon stays if logo is null. Otherwise HttpImage is asked to load the logo into
		// the avatar view.
		if(logo!=null) HttpImage.newtask((WdhykApp)getApplication(),smv,logo);
		smv.setLayoutParams(new LayoutParams(dpitopx(40),dpitopx(40)));
		
		smv1.setImageResource(R.drawable.sms_back_simple_left);
		smv1.setLayoutParams(new LayoutParams(dpitopx(20),dpitopx(40)));
		
		sms.addView(smv);
		sms.addView(smv1);
		sms.addView(smt);
		sms.setGravity(Gravity.LEFT);
		sms.setPadding(dpitopx(14), dpitopx(14), dpitopx(14), 0);
		
		if(up){
			LinearLayout sms_list = (LinearLayout) findViewById(R.id.sms_list);
			sms_list.addView(sms,0);
		}else{
			LinearLayout sms_list = (LinearLayout) findViewById(R.id.sms_list);
			sms_list.addView(sms);
		}
		
		sms = new LinearLayout(this);
		sms.setOrientation(LinearLayout.VERTICAL);
		sms.setPadding(dpitopx(14), 0, dpitopx(14), dpitopx(14));

		TextView smt1 = new TextView(this);
		smt1.setText(date);
		sms.addView(smt1);
		
		if(from!=null&&!from.equals("")){
			TextView smt2 = new TextView(this);
			smt2.setText(""+from);
			smt2.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
					}
			});
			sms.addView(smt2);
		}
		if(up){
			LinearLayout sms_list = (LinearLayout) findViewById(R.id.sms_list);
			sms_list.addView(sms,1);
		}else{
			LinearLayout sms_list = (LinearLayout) findViewById(R.id.sms_list);
			sms_list.addView(sms);
		}
		
		sv = (ScrollView) findViewById(R.id.scrollView2);
		int h2 = sv.getChildAt(0).getHeight();
		return h2-h1;
	}
	
	/**
	 * Mirror of addtext_l for the right side: the text comes first and the avatar last, with right
	 * gravity.
	 */
	protected int addtext_r(String text, String logo,String date,String from,boolean up){
		ScrollView sv = (ScrollView) findViewById(R.id.scrollView2);
		int h1 = sv.getChildAt(0).getHeight();
		
		LinearLayout sms = new LinearLayout(this);
		
		ImageView smv = new ImageView(this);
		ImageView smv1 = new ImageView(this);
		TextView smt = new TextView(this);
		smt.setText(this.ParseString(text));
		smt.setMinHeight(dpitopx(40));
		smt.setBackgroundResource(R.drawable.sms_back_simple);
		smt.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
        smt.setMovementMethod(LinkMovementMethod.getInstance());
        int screen_width = getWindowManager().getDefaultDisplay().getWidth();
        // The text's max width leaves room for the 40 dp avatar, the 20 dp tail and 14 dp padding
        // on each side (40+20+28 = 88 dp). Example: 1080 px at density 3.0 leaves 816 px.
        screen_width = screen_width - dpitopx(88);
        smt.setMaxWidth(screen_width);
		
		smv.setImageResource(R.drawable.user);
		
		if(logo!=null) HttpImage.newtask((WdhykApp)getApplication(),smv,logo);
		smv.setLayoutParams(new LayoutParams(dpitopx(40),dpitopx(40)));
		
		smv1.setImageResource(R.drawable.sms_back_simple_right);
		smv1.setLayoutParams(new LayoutParams(dpitopx(20),dpitopx(40)));
		
		sms.addView(smt);
		sms.addView(smv1);
		sms.addView(smv);
		sms.setGravity(Gravity.RIGHT);
		sms.setPadding(dpitopx(14), dpitopx(14), dpitopx(14), 0);
		
		if(up){
			LinearLayout sms_list = (LinearLayout) findViewById(R.id.sms_list);
			sms_list.addView(sms,0);
		}else{
			LinearLayout sms_list = (LinearLayout) findViewById(R.id.sms_list);
			sms_list.addView(sms);
		}
		
		sms = new LinearLayout(this);
		sms.setOrientation(LinearLayout.VERTICAL);
		sms.setPadding(dpitopx(14), 0, dpitopx(14), dpitopx(14));
		sms.setGravity(Gravity.RIGHT);
		
		TextView smt1 = new TextView(this);
		smt1.setText(date);
		smt1.setGravity(Gravity.RIGHT);
		
		sms.addView(smt1);
		
		if(from!=null&&!from.equals("")){

			TextView smt2 = new TextView(this);
			smt2.setText(""+from);
			smt2.setGravity(Gravity.RIGHT);
			smt2.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
					}
			});
			sms.addView(smt2);
		}
		if(up){
			LinearLayout sms_list = (LinearLayout) findViewById(R.id.sms_list);
			sms_list.addView(sms,1);
		}else{
			LinearLayout sms_list = (LinearLayout) findViewById(R.id.sms_list);
			sms_list.addView(sms);
		}
		
		sv = (ScrollView) findViewById(R.id.scrollView2);
		int h2 = sv.getChildAt(0).getHeight();
		return h2-h1;
	}

	private LinearLayout menu_line(){
		LinearLayout menu_line = new LinearLayout(this);
		menu_line.setBackgroundColor(Color.LTGRAY);
		// A full-width divider 2 px tall, in raw pixels with no dp scaling.
		menu_line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,2));
		return menu_line;
	}
	
	private int dpitopx(int dpi){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Converts dp to px by multiplying by the display density and truncating. Example: 14 dp
		// at density 1.5 gives 21 px, and 26 dp at 1.5 gives 39 px.
		return (int) (dpi*dm.density);
	}
}
