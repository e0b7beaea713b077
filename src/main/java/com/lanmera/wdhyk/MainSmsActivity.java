/*
 * Shows a list of conversations that rebuilds itself about once a second. reloadsms takes the chat
 * list from JIMSService and looks up each chat's company name and logo in the local com.db SQLite
 * database. It pulls the message text out of the chat's JSON and passes everything to add, which
 * appends one clickable row and a divider per chat. Tapping a row opens SmsActivity with that
 * chat's company id. The destroyed flag set in onDestroy, together with isFinishing, is what ends
 * the refresh loop.
 */
package com.lanmera.wdhyk;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmera.jims.JIMSChat;
import com.lanmera.jims.JIMSService;

import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MainSmsActivity extends Activity {
	/**
	 * Assigned in onCreate to the instance being created; nothing in this class clears it.
	 */
	public static MainSmsActivity getself;
	private boolean destroyed = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getself=this;
		setContentView(R.layout.activity_main_sms);
		// Runs the first pass at once; every later pass comes from the delayed post inside
		// reloadsms.
		reloadsms();
	}
	public void reloadsms()
	{
		// Stops the self-rescheduling loop once the activity is finishing or destroyed. Without this
		// check the one-second post would keep running after the screen is closed.
		if(!this.isFinishing() && !destroyed)
		{
		LinearLayout parent=(LinearLayout) this.findViewById(R.id.scrollView1);
		// Each pass rebuilds the whole list, so the rows from the previous pass are removed before
		// new ones are added.
		parent.removeAllViews();
		WdhykApp app=(WdhykApp)this.getApplication();
		
		List<JIMSChat> chats=JIMSService.getchatlist();
		// The database is opened and closed again within every pass.
		SQLiteDatabase comdb=SQLiteDatabase.openOrCreateDatabase(app.data_path+"/com.db", null );
		for(int i=0;i<chats.size();i++)
		{
			// Chat users carry a com_ prefix, and stripping it gives the com_id key: com_42
			// becomes 42. replace removes every occurrence, not only a leading one.
			Cursor com1=comdb.rawQuery("SELECT * FROM data WHERE com_id=?",new String[]{chats.get(i).user.replace("com_", "")});
    		com1.moveToFirst();
			// An error for one chat is printed and that chat is skipped; the loop moves on, and
			// the cursor is still closed after the try.
			try {
				JSONTokener jtk = new JSONTokener(chats.get(i).msg);
				// msg must hold a JSON object with a content field; any other JSON value fails the
				// cast and lands in the catch.
				JSONObject msg=(JSONObject) jtk.nextValue();
				
				add(com1.getString(com1.getColumnIndex("com_nick")),msg.getString("content"),com1.getString(com1.getColumnIndex("com_logo")),chats.get(i).user.replace("com_", ""),chats.get(i).dateline,chats.get(i).msgnum);
			} catch (Exception e) {
				e.printStackTrace();
			}
			com1.close();
		}
		comdb.close();
		// refresh the list again in one second
		Handler mHandler=new Handler();
		// Each pass posts the next one, one second later, on the main thread. The loop ends only
		// through the isFinishing and destroyed check.
		mHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					reloadsms();
				}
			}, 1000);
		
	}
	}

	/**
	 * Row layout: a 60dp avatar, a middle column with the name and a one-line preview, and a right
	 * column with the hidden date and the unread badge.
	 */
	private void add(String title,String info,String logo,final String com_id,String date,String msgnum){
		LinearLayout parent=(LinearLayout) this.findViewById(R.id.scrollView1);
		  
		 LinearLayout row=new LinearLayout(this);
		 row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		 row.setGravity(android.view.Gravity.CENTER_VERTICAL);
		 row.setOrientation(LinearLayout.HORIZONTAL);
		   
		  ImageView ll=new ImageView(this);
		  // The default user image shows until HttpImage.newtask loads the logo into this same
		  // view.
		  ll.setImageResource(R.drawable.user);
		  HttpImage.newtask((WdhykApp)this.getApplication(),ll,logo);
		  ll.setLayoutParams(new LinearLayout.LayoutParams(dpitopx(60),dpitopx(60)));
		  ll.setPadding(dpitopx(6),dpitopx(6),dpitopx(6),dpitopx(6));
		  ll.setScaleType(ImageView.ScaleType.CENTER_CROP);
		  row.addView(ll);
		  
		  LinearLayout ltp=new LinearLayout(this);
		  // Weight 1 gives this column the width left over between the fixed avatar and the right
		  // column.
		  ltp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		  
		  ltp.setOrientation(LinearLayout.VERTICAL);
		  TextView ltt=new TextView(this);
		  ltt.setText(title);
		  // dpitopx makes the text size density-scaled, so setTextSize reads it as pixels.
		  ltt.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpitopx(12));
		  ltt.setTextColor(0xFF333333);
		  ltp.addView(ltt);
		  
		  TextView ltt1=new TextView(this);
		  ltt1.setText(ParseString(info));
		  ltt1.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpitopx(8));
		  ltt1.setSingleLine(true);
		  ltt1.setTextColor(0xff999999);
		  ltp.addView(ltt1);
		  row.addView(ltp);

		  LinearLayout ltp1=new LinearLayout(this);
		ltp1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		  
		ltp1.setOrientation(LinearLayout.VERTICAL);
		ltp1.setGravity(android.view.Gravity.RIGHT);
		ltp1.setPadding(0,0,dpitopx(6),0);

		  TextView ltt2=new TextView(this);
		  ltt2.setText(date);
		  ltt2.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpitopx(10));
		  ltt2.setTextColor(0xFF999999);
		  ltt2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		  // The date is never shown.
		  ltt2.setVisibility(View.GONE);
		  ltp1.addView(ltt2);
		  
			TextView ltt3 = new TextView(this);
			// Every row's badge gets id 5. The lookup below still finds the right badge because it
			// searches from this row.
			ltt3.setId(5);
			ltt3.setText(msgnum);
			ltt3.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpitopx(8));
			ltt3.setTextColor(0xffffffff);
			ltt3.setBackgroundResource(R.drawable.redpoints);
			ltt3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			ltp1.addView(ltt3);

			row.addView(ltp1);
		  
		row.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Intent intent=new Intent(MainSmsActivity.this,SmsActivity.class);
				intent.putExtra("com_id", com_id);
				MainSmsActivity.this.startActivity(intent);
        	}
        });
		// msgnum must parse as an integer. A count of 0 hides the badge; a count of 3 leaves it
		// visible, showing 3.
		if(Integer.valueOf(msgnum)==0)
		{
			row.findViewById(5).setVisibility(View.GONE);
		}
		parent.addView(row);
		parent.addView(menu_line());
	}
	private LinearLayout menu_line(){
		LinearLayout menu_line=new LinearLayout(this);
		menu_line.setBackgroundColor(0xFFCCCCCC);
		// The height of 2 is in raw pixels and is not scaled by dpitopx.
		menu_line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
		return menu_line;
	}
	@Override
	public void onDestroy()
	{
		destroyed = true;
		super.onDestroy();
	}

    protected Editable ParseString(String str){
    	// An EditText is created here only to obtain an empty Editable to append to.
    	Editable text=(new EditText(this)).getText();
    	

		    // every odd segment between [img] markers is an emoticon
		    String[] strs=str.split("\\[img\\]");
		    for(int i=0;i<strs.length;i++)
		    {
		    	if (i % 2 == 1) {
		    		// Example: hi[img]x[img]bye splits into hi, x and bye, and the middle piece is
		    		// replaced, giving hi, the placeholder, then bye.
		    		text.append("[表情]");
				}
		    	else
		    	{
		    		text.append(strs[i]);
		    	}
		    }
    	
    	return text;
    }

    private int dpitopx(int dpi)
    {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Example: 60dp at density 2.0 gives 120 px; the cast drops any fraction.
		return (int)(dpi*dm.density);
    }

}
