/*
 * Keeps the app's session state. On start it launches the messaging service and restores the
 * signed-in user id from root/user.db. It then restores that user's token from auth.db inside a
 * database directory named after the user id. The setters save the user, token and location values
 * as small UTF-8 text files through writeFile and readFile. AppInit needs a user to be set first:
 * it builds the user's com.db, reloads the merchant table from the server while keeping each
 * merchant's stored date, starts the location service and logs into the messaging server. Its
 * callbacks either raise notifications or force a logout.
 */
package com.lanmera.wdhyk;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmera.jims.JIMSCallBack;
import com.lanmera.jims.JIMSMsg;
import com.lanmera.jims.JIMSService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.CharBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WdhykApp extends Application {
	public Class<?> auth_ret;
	/**
	 * Empty until it is read from auth.db or set by auth_setauth. AppInit passes it to the
	 * messaging login.
	 */
	public String auth_str = "";
	/**
	 * Empty until onCreate restores it or auth_setuser sets it. Every per-user path (auth.db,
	 * location files, com.db) is built from it.
	 */
	public String user_id = "";
	public String cache_path = "";
	/**
	 * The per-user directory. The message callback opens com.db here, so onCreate or AppInit must
	 * set it before messages arrive.
	 */
	public String data_path = "";
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The messaging service starts with the process, before any user is known. AppInit logs it
		// in later.
		Intent im = new Intent("com.lanmera.jims.JIMSService");
		startService(im);
		
		//初始化缓存目录
		File destDir = null;
		String dbpath = "";
		//优先使用外部磁盘
		try {
			// The internal path is taken first. If getExternalCacheDir returns null, the toString
			// call throws, and the caught exception leaves dbpath on internal storage.
			dbpath = this.getCacheDir().toString();
			dbpath = this.getExternalCacheDir().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		destDir = new File(dbpath);
		if (!destDir.exists()) {
		   destDir.mkdirs();
		}
		cache_path = dbpath;
		
		//初始化根目录
		dbpath = this.getDatabasePath("root").getPath();
		destDir = new File(dbpath);
		if (!destDir.exists()) {
		   destDir.mkdirs();
		}
		dbpath = dbpath+"/"+"user.db";
		destDir = new File(dbpath);
		if (destDir.exists()) {
			user_id = this.readFile(dbpath);
			// An empty id (no file content, or after AppLogout) skips loading, so data_path and
			// the token both stay empty.
			if(!(user_id.equals(""))){
				dbpath = this.getDatabasePath(user_id).getPath();
				destDir = new File(dbpath);
				if (!destDir.exists()) {
				   destDir.mkdirs();
				}
				this.data_path = dbpath;
				
				dbpath = dbpath+"/"+"auth.db";
				destDir = new File(dbpath);
				if (destDir.exists()) {
					this.auth_str = this.readFile(dbpath);
					if(this.auth_str.equals("")){
						
					}
				}
			}
		}
		
	}
	public void auth_setret(Class<?> target){
		this.auth_ret = target;
	}
	/**
	 * The target directory comes from the current user_id, so auth_setuser has to run first for
	 * the token to land in that user's folder.
	 */
	public void auth_setauth(String stringToWrite){
		this.auth_str = stringToWrite;
		
		String dbpath = this.getDatabasePath(this.user_id).getPath();
		File destDir = new File(dbpath);
		if (!destDir.exists()) {
		   destDir.mkdirs();
		}
		dbpath = dbpath+"/"+"auth.db";
		
		this.writeFile(dbpath,stringToWrite);
	}
	/**
	 * Saving an empty string, as AppLogout does, makes the next onCreate skip restoring the
	 * session.
	 */
	public void auth_setuser(String stringToWrite){
		this.user_id = stringToWrite;
		
		String dbpath = this.getDatabasePath("root").getPath();
		File destDir = new File(dbpath);
		if (!destDir.exists()) {
		   destDir.mkdirs();
		}
		dbpath = dbpath+"/"+"user.db";
		
		this.writeFile(dbpath,stringToWrite);
	}
	
	/**
	 * Each location value is stored as decimal text in its own file in the user's directory. For
	 * example, 113.5 is written as "113.5" in lng.db.
	 */
	public void loc_setlng(double value){
		String dbpath = this.getDatabasePath(this.user_id).getPath();
		File destDir = new File(dbpath);
		if (!destDir.exists()) {
		   destDir.mkdirs();
		}
		dbpath = dbpath+"/"+"lng.db";
		
		this.writeFile(dbpath, ""+value);
	}
	public void loc_setlat(double value){
		String dbpath = this.getDatabasePath(this.user_id).getPath();
		File destDir = new File(dbpath);
		if (!destDir.exists()) {
		   destDir.mkdirs();
		}
		dbpath = dbpath+"/"+"lat.db";
		
		this.writeFile(dbpath, ""+value);
	}
	public void loc_setrad(double value){
		String dbpath = this.getDatabasePath(this.user_id).getPath();
		File destDir = new File(dbpath);
		if (!destDir.exists()) {
		   destDir.mkdirs();
		}
		dbpath = dbpath+"/"+"rad.db";
		
		this.writeFile(dbpath, ""+value);
	}
	
	/**
	 * If lng.db is missing, readFile returns "" and Double.parseDouble throws
	 * NumberFormatException, so a value must have been stored first. The same holds for the lat
	 * and rad getters.
	 */
	public double loc_getlng(){
		String dbpath = this.getDatabasePath(this.user_id).getPath();
		File destDir = new File(dbpath);
		if (!destDir.exists()) {
		   destDir.mkdirs();
		}
		dbpath = dbpath+"/"+"lng.db";
		
		String d = this.readFile(dbpath);
		return Double.parseDouble(d);
	}
	public double loc_getlat(){
		String dbpath = this.getDatabasePath(this.user_id).getPath();
		File destDir = new File(dbpath);
		if (!destDir.exists()) {
		   destDir.mkdirs();
		}
		dbpath = dbpath+"/"+"lat.db";
		
		String d = this.readFile(dbpath);
		return Double.parseDouble(d);
	}
	public double loc_getrad(){
		String dbpath = this.getDatabasePath(this.user_id).getPath();
		File destDir = new File(dbpath);
		if (!destDir.exists()) {
		   destDir.mkdirs();
		}
		dbpath = dbpath+"/"+"rad.db";
		
		String d = this.readFile(dbpath);
		return Double.parseDouble(d);
	}
	
	/**
	 * Replaces the file's content by deleting the old file and then writing the string as UTF-8.
	 * I/O errors are printed and swallowed, so callers get no sign of failure.
	 */
	public void writeFile(String file,String stringToWrite){
    	File targetFile = new File(file);
		if(targetFile!=null){
			if (targetFile.exists()) {
				targetFile.delete();
			}
			try {
				OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(targetFile),"utf-8");
				try {
					osw.write(stringToWrite);
					osw.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
				osw.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
    }
	/**
	 * Returns "" for a null path, a missing file, or a failed open. Otherwise it decodes the file
	 * as UTF-8 into a char buffer sized by the stream's available() byte count, which is never
	 * smaller than the decoded char count.
	 */
	public String readFile(String filepath){
    	String s = "";
    	if(filepath==null){
    		return s;
    	}
    	File f = new File(filepath);     
		if (f!=null && f.exists()) {
			FileInputStream fis;
			try {
				fis = new FileInputStream(f);
			} catch (Exception e1) {
				e1.printStackTrace();
				return s;
			}     
			CharBuffer cb = null;
			try {
				cb = CharBuffer.allocate(fis.available());
			} catch (Exception e1) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				e1.printStackTrace();
				return s;
			}
			try {
				InputStreamReader isr = new InputStreamReader(fis,"utf-8");  
				try {
					if(cb!=null){
						isr.read(cb);
					}
					s = new String(cb.array());
				} catch (Exception e) {
					e.printStackTrace();
				}
				isr.close();
			} catch (Exception e) {
				e.printStackTrace();
			}  
		}
		return s;
	}
	
	/**
	 * Each call posts under notification id 0, so a new message replaces the previous notification
	 * rather than stacking. Tapping it opens notificationIntent, and auto-cancel then removes it.
	 */
	public void setMsgNotification(CharSequence tickerText,CharSequence contentTitle,CharSequence contentText,Intent notificationIntent)
	{
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
	    long when = System.currentTimeMillis();
	
	    Notification notification = new Notification(R.drawable.ic_launcher,tickerText, when);
	
	    notification.defaults |= Notification.DEFAULT_SOUND;
	
	    notification.defaults |=Notification.DEFAULT_VIBRATE;
	
	    notification.defaults |=Notification.DEFAULT_LIGHTS;
	
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	
	    Context context = getApplicationContext();    
	    
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	   
	    notification.setLatestEventInfo(context, contentTitle,contentText, contentIntent);
	
	    mNotificationManager.notify(0, notification);
	}
	@SuppressLint({ "NewApi", "SimpleDateFormat" })
	public void AppInit(){
		//初始化数据目录
		File destDir = null;
		File cacheDir = this.getExternalCacheDir();
		// Falls back to the internal cache when no external cache directory is available.
		String dbpath = (cacheDir != null ? cacheDir : this.getCacheDir()).toString();
		destDir = new File(dbpath);
		if (!destDir.exists()) {
		   destDir.mkdirs();
		}
		this.cache_path = dbpath;
		
		dbpath = this.getDatabasePath(this.user_id).getPath();
		this.data_path = dbpath;
		destDir = new File(dbpath);
		if (!destDir.exists()) {
		   destDir.mkdirs();
		}
		SQLiteDatabase comdb = SQLiteDatabase.openOrCreateDatabase(dbpath+"/com.db", null); 
		if(comdb==null){
			System.exit(0);
		}
		// On a first run this builds the schema and seeds version 1. On later runs the first
		// CREATE TABLE throws because the table exists, so the remaining statements are skipped
		// and the stored rows are kept.
		try{
			comdb.execSQL("CREATE TABLE `version` (`version`  float NOT NULL DEFAULT 0 )");
			comdb.execSQL("INSERT INTO `version` (`version`) VALUES ('1')");
			comdb.execSQL("CREATE TABLE `data` (`com_id`  text NULL ,`com_nick`  text NULL ,`com_logo`  text NULL ,`com_phone`  text NULL,`com_bground` text NULL ,`com_lastdate`  datetime NOT NULL )");
		}catch(Exception e){
			e.printStackTrace();
		}
		//同步商家数据
		String httpUrl;
		WDHttpClient httpClient;
		String strResult;
		JSONTokener tokener;
		
		httpUrl = "http://api.example/?a=getsub";
		httpClient = new WDHttpClient(this);
		strResult = httpClient.HttpGet(httpUrl);
		// A null or empty reply skips the sync and keeps the cached merchant rows.
		if(strResult != null && !strResult.equals("")){
			tokener = new JSONTokener(strResult);
			try{
				JSONObject ret = (JSONObject) tokener.nextValue();
				// The table is rebuilt only when code is "success" and data is non-empty. Any
				// other reply leaves the stored rows as they are.
				if(ret.get("code").equals("success")){
					JSONArray coms = ret.getJSONArray("data");
					if(coms.length()>0){
						//保留原始时间
						List<Object[]> oldcoms = new ArrayList<Object[]>();
						Cursor c = comdb.rawQuery("SELECT * FROM data", null);
						if(c.getCount()>0){
							for(int j=0;j<c.getCount();j++){
								c.moveToNext();
								Object[] newdata = {c.getString(c.getColumnIndex("com_id")),c.getString(c.getColumnIndex("com_lastdate"))};
								oldcoms.add(newdata);
							}
						}
						c.close();
						//清空原有数据
						comdb.execSQL("DELETE FROM data");
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// Every merchant in the reply is inserted with the current time
						// (yyyy-MM-dd HH:mm:ss), unless its com_id was already stored, in which
						// case the old date is copied in. For example, a merchant that was stored
						// before keeps its date, a new one gets now, and merchants missing from
						// the reply are dropped.
						for(int i=0;i<coms.length();i++){
							JSONObject com = coms.getJSONObject(i);
							Object[] newdata = {com.getString("com_id"),com.getString("com_nick"),com.getString("com_logo"),com.getString("com_phone"),com.getString("com_bground"),sdf.format(new Date())};
							//使用原始时间
							for(int j=0;j<oldcoms.size();j++){
								// Linear search; the first matching id wins.
								if(oldcoms.get(j)[0].equals(newdata[0])){
									newdata[5] = oldcoms.get(j)[1];
									break;
								}
							}
							
							comdb.execSQL("INSERT INTO data(`com_id`,`com_nick`,`com_logo`,`com_phone`,`com_bground`,`com_lastdate`)VALUES(?,?,?,?,?,?)", newdata);
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		comdb.close();
		
		Intent il = new Intent("com.lanmera.wdhyk.UpLocationService");
		startService(il);
		
		// Logs in with the restored user id and token. The callbacks below run in the
		// Application's context, not in an activity.
		JIMSService.Login("im.example", 9612, user_id, auth_str,new JIMSCallBack(){
			@Override
			public void onAuthError() {
				// A rejected token clears the session, then opens LogErrorActivity in a new task
				// over a cleared stack. The new-task flag is needed because this call is not made
				// from an activity.
				AppLogout();
		    	Intent intent = new Intent(getApplicationContext(),LogErrorActivity.class);
		    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		    	startActivity(intent);
			}
			@Override
			public void onMsgRecv(List<JIMSMsg> msgs) {
				// Only the first message of a batch raises a notification. The sender's "com_"
				// prefix is removed for the lookup, so "com_12" matches com_id "12". A sender not
				// in the table gets no notification.
				JIMSMsg msg = msgs.get(0);
				SQLiteDatabase comdb = SQLiteDatabase.openOrCreateDatabase(data_path+"/com.db", null); 
				Cursor  com = comdb.rawQuery("SELECT * FROM data WHERE com_id=?", new String[]{msg.from.replace("com_", "")});
				if(com.moveToFirst()){
					setMsgNotification(com.getString(com.getColumnIndex("com_nick")) + "发来新消息", "万店会员卡",com.getString(com.getColumnIndex("com_nick")) + "发来新消息", new Intent(getApplicationContext(),MainActivity.class));
				}
				com.close();
				comdb.close();
			}
		});
	}
	/**
	 * Stops both services and then kills the process, so nothing after this call runs.
	 */
	public void AppEnd(){
		this.stopService(new Intent("com.lanmera.wdhyk.UpLocationService"));
		this.stopService(new Intent("com.lanmera.jims.JIMSService"));
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	/**
	 * Clears only the saved user id. auth_str in memory and the auth.db file are left in place.
	 */
	public void AppLogout(){
		this.stopService(new Intent("com.lanmera.wdhyk.UpLocationService"));
		this.stopService(new Intent("com.lanmera.jims.JIMSService"));
		this.auth_setuser("");
	}
}
