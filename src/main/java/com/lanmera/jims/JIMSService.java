/*
 * Runs a background Android service that keeps a TCP connection to a chat server, exchanges
 * length-prefixed JSON frames, and stores messages and per-contact summaries in two per-user
 * SQLite files. onCreate starts two timers: one sends an alive frame every 15 seconds, the other
 * polls the socket each second, reassembles frames in ret_str and msglen, and dispatches them to
 * the callback. Static methods reach the running instance through _self, so the service must be
 * created before Login, and Login must supply host and credentials before ConnectServer will open
 * a socket. Sent and received messages both go to sms.db and update chat.db through renewchat.
 */
package com.lanmera.jims;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JIMSService extends Service {
	/**
	 * Set in onCreate; every static method reads its state through this, so none of them work
	 * until onCreate has run.
	 */
	private static JIMSService _self;
	private static final String TAG = "JIMSService";
	/**
	 * Per-user directory, getDatabasePath("jims") plus "/" and the user name, holding sms.db and
	 * chat.db; set by Login.
	 */
	private String _data_path = ""; 
	private String _host = "";
	private int _port = 0;
	private String _user = "";
	private String _auth = "";
	private JIMSCallBack _cb;
	private Socket socket=null;
	private Timer timer_alive = new Timer();
	private Timer timer_recv = new Timer();
	protected BufferedReader in;   
	protected BufferedWriter ot;
	/**
	 * Countdown in one-second receive ticks; a server alive reply resets it to 20, and reaching 0
	 * forces a reconnect.
	 */
	protected int alive_time = 20;
	/**
	 * Text received but not yet consumed; frames can arrive split or several at once, so it
	 * carries over between ticks.
	 */
	protected String ret_str = ""; 
	/**
	 * Payload length of the frame being assembled; 0 means its 10-digit header has not been read
	 * yet.
	 */
	protected int msglen = 0;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
    }
	@Override
	public void onCreate() {
		super.onCreate();
		JIMSService._self = this;
		
		// Before Login has set credentials this only clears state; the timers keep calling it
		// until Login fills them in.
		ConnectServer();
		
		timer_alive.schedule(new TimerTask() {
		    @Override
		    public void run ()
		    {	
		    	// The alive frame carries user and auth; the server's alive reply is what resets
		    	// alive_time in the receive timer.
		    	if( socket!=null && socket.isConnected() ){
			    	try{
			    	JSONObject form = new JSONObject();
			    	form.put("user",_user);
					form.put("auth", _auth);
					form.put("ctrl","alive");
			    	String content = form.toString();
			    	Send(content);
			    	}catch(Exception e){
			    		Log.e(TAG,"");
			    	}
		    	}else{
		    		ConnectServer();
		    	}
		    }
		}, 15000, 15000);
		
		timer_recv.schedule(new TimerTask() {
		    @Override
		    public void run ()
		    {
		    	if( socket!=null && socket.isConnected() ){
			    	alive_time--;
			    	char[] buffer=new char[1024];
			    	int thislen; 
			    	try{
			    	// read blocks up to the 1000 ms socket timeout; the timeout exception ends the
			    	// loop and is caught, so each tick drains whatever has arrived.
			    	while((thislen=in.read(buffer))>0){     
			    		Log.d(TAG,"input:"+thislen);
			    		ret_str += new String(buffer,0,thislen);
			    	}
			    	}catch(Exception ex){
			    	}
			    	// Twenty ticks without an alive reply (20 down to 0, about 20 seconds) trigger
			    	// a reconnect, which also empties ret_str and msglen.
			    	if(alive_time==0){
			    		alive_time=20;
			    		ConnectServer();	
			    	}
			    	//尝试着读取
			    	if(msglen==0 && ret_str.length()>=10){
			    		// The header is 10 zero-padded decimal digits, e.g. "0000000042" gives
			    		// msglen 42 and the next 42 characters are the JSON payload.
			    		msglen = Integer.valueOf(ret_str.substring(0,10));
			    		ret_str = ret_str.substring(10);
			    	}
			    	// Only one frame is taken per tick; any further complete frames wait in
			    	// ret_str for later ticks.
			    	if(msglen>0 && ret_str.length()>=msglen){
			    		String thisstr = ret_str.substring(0,msglen);
			    		ret_str = ret_str.substring(msglen);
			    		msglen=0;
			    		JSONTokener jtk = new JSONTokener(thisstr);
			    		try {
			    			JSONObject ret = (JSONObject) jtk.nextValue();
			    			if(ret.get("ctrl").equals("alive")){
			    				alive_time = 20;//打回20秒，重新计算
			    				Log.d(TAG,"alive!");
			    			}else{
			    				if(ret.get("ctrl").equals("recv")){
			    					// Each received message is stored in sms.db and bumps the
			    					// sender's unread count in chat.db before the whole batch goes
			    					// to the callback.
			    					SQLiteDatabase smsdb = SQLiteDatabase.openOrCreateDatabase(_self._data_path+"/sms.db",null);
			    					List<JIMSMsg> msgs = new ArrayList<JIMSMsg>();
			    					for(int i=0;i<ret.getJSONArray("data").length();i++){
			    						JSONObject fsms = ret.getJSONArray("data").getJSONObject(i);
			    						JIMSMsg msg = new JIMSMsg();
			    						msg.from = fsms.getString("from");
			    						msg.to = fsms.getString("to");
			    						msg.msg = fsms.getString("msg");
			    						msg.dateline= fsms.getString("dateline");
			    						msgs.add(msg);
			    						
			    						ContentValues cv = new ContentValues();
			    						cv.put("`from`", fsms.getString("from"));
			    						cv.put("`to`", fsms.getString("to"));
			    						cv.put("msg", fsms.getString("msg"));
			    						cv.put("dateline", fsms.getString("dateline"));
			    						smsdb.insert("data", null, cv);
										 
			    						// The ContentValues keys keep the backticks used for the
			    						// quoted column names, so lookups must use the same quoted
			    						// key.
			    						renewchat(cv.getAsString("`from`"),cv.getAsString("msg"),cv.getAsString("dateline"));
			    					}
			    					smsdb.close();
			    					if(_cb != null) _cb.onMsgRecv(msgs);
			    				}
			    				if(ret.get("ctrl").equals("error")){
			    					if(_cb != null) _cb.onAuthError();
			    				}
			    			}
			    		} catch (JSONException e) {
							e.printStackTrace();
			    		}
			    	}
		    	}else{
		    		ConnectServer();
		    	}
		    }
		}, 1000, 1000);
	}

	@Override
	public void onDestroy() {
		// Cancelling both timers stops polling and reconnect attempts.
		timer_alive.cancel();
		timer_recv.cancel();
		super.onDestroy();
	}
	
	//连接服务器
	private synchronized boolean ConnectServer(){
		// Synchronized because onCreate and both timer threads call it; it drops the old socket
		// and any half-read frame before trying a new connection.
		boolean ret = false;
		Log.d(TAG,"ConnectServer Start");
		try{
			if(socket!=null) socket.close();
		}catch(Exception e){
			Log.e(TAG,"Close Error");
		}
		socket=null;
		ret_str = "";
		msglen = 0;
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connects only with an active network and after Login has set non-empty user, auth and
		// host and a positive port.
		if(conMan.getActiveNetworkInfo()!=null && conMan.getActiveNetworkInfo().isAvailable() && _user!=null && !_user.equals("") && _auth!=null && !_auth.equals("") && _host!=null && !_host.equals("") && _port>0){
			Thread httpThread ;
			// The connection runs on its own thread because onCreate calls this on the main
			// thread, where Android forbids network I/O; join then makes the caller wait for it.
			httpThread = new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						  socket=new Socket(_host,_port);      
						  // The one-second read timeout keeps each receive tick from blocking
						  // longer than the timer period.
						  socket.setSoTimeout(1000);
						  ot= new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
						  in= new BufferedReader(new InputStreamReader(socket.getInputStream()));
						  
						  JSONObject form = new JSONObject();
						  form.put("user",_user);
						  form.put("auth", _auth);
						  form.put("ctrl","alive");
						  String content = form.toString();
						  // Sends user and auth as the first frame on the new connection.
						  Send(content);
						}catch(Exception e){
						    Log.e(TAG,"ConnectServer Error");
					}
				}
			});
			httpThread.start();
			try {
				httpThread.join();
				// ret becomes true once the thread finishes, whether or not the socket connected.
				ret = true;
			} catch (Exception e) {
			    Log.e(TAG,"ConnectServer Error");
			}
		}
		return ret;
	}
	
	//发送socket给服务器
	private boolean Send(String buffer){
		boolean ret = false;
		// The length prefix counts characters after escaping, so it matches what the receiver
		// reads.
		String sendmsg = JIMSService.toUnicodeString(buffer);
		String msglen = String.valueOf(sendmsg.length());
		// Left-pads to 10 digits, e.g. length "42" gives "0000000000".substring(0, 8) + "42" =
		// "0000000042".
		msglen = "0000000000".substring(0, 10-msglen.length()) + msglen;
		if( socket!=null && socket.isConnected() ){
	    	try{
	    		ot.write(msglen+sendmsg);
	    		ot.flush();
	    		ret=true;
	    	}catch(Exception e){
	    		Log.e(TAG,"Send Error");
	    	}
		}
		return ret;
	}
	
	//外接程序，登陆
	public static boolean Login(String host,int port,String user,String auth,JIMSCallBack cb){
		// Builds the per-user directory, creates both schemas, then stores host, credentials and
		// callback, which lets the timers' ConnectServer calls connect.
		boolean ret = true;
		_self._data_path = _self.getDatabasePath("jims").getPath();
		File dp = new File(_self._data_path);
		if(!dp.exists()){
			dp.mkdirs();
		}
		_self._data_path += "/"+user;
		dp = new File(_self._data_path);
		if(!dp.exists()){
			ret=dp.mkdirs();
		}else{
			ret = true;
		}
		if(ret){
			SQLiteDatabase smsdb = SQLiteDatabase.openOrCreateDatabase(_self._data_path+"/sms.db",null);
			if(smsdb==null){
				ret = false;
				Log.e(TAG,"Create Db Error");
				System.exit(0);
			}else{
				try{
					// On later logins the table already exists, so this CREATE throws and the
					// catch skips the rest, leaving existing data and the version row untouched.
					smsdb.execSQL("CREATE TABLE `version` (`version`  float NOT NULL DEFAULT 0 )");
					smsdb.execSQL("INSERT INTO `version` (`version`) VALUES ('1')");
					smsdb.execSQL("CREATE TABLE `data` (`from` text NULL,`to` text NULL,`msg` text NULL,`dateline` datetime NULL)");
				}catch(Exception e){
					e.printStackTrace();
				}
				SQLiteDatabase chatdb = SQLiteDatabase.openOrCreateDatabase(_self._data_path+"/chat.db",null);
				if(chatdb==null){
					ret = false;
					Log.e(TAG,"Create Db Error");
					System.exit(0);
				}else{
					try{
						chatdb.execSQL("CREATE TABLE `version` (`version`  float NOT NULL DEFAULT 0 )");
						chatdb.execSQL("INSERT INTO `version` (`version`) VALUES ('1')");
						// One summary row per contact: last message, unread count and its time.
						chatdb.execSQL("CREATE TABLE `data` (`user`  text NULL ,`msg` text NULL,`msgnum` interger DEFAULT '0',`dateline`  datetime NULL)");
					}catch(Exception e){
						e.printStackTrace();
					}
					smsdb.close();
					chatdb.close();
					_self._host = host;
					_self._port = port;
					_self._user = user;
					_self._auth = auth;
					_self._cb = cb;
				}
			}
		}
		return ret;
	}
	
	//外接程序，发送短信
	public static boolean SendMsg(String to,String msg){
		// Local storage happens only after Send succeeds; with no connected socket nothing is
		// stored and false is returned.
		boolean ret = false;
		JSONObject form = new JSONObject();
		JSONObject msgobj = new JSONObject();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		try {
			msgobj.put("from",_self._user);
			msgobj.put("to", to);
			msgobj.put("msg", msg);
			msgobj.put("dateline", sdf.format(new Date()));
			
			form.put("user",_self._user);
			form.put("auth", _self._auth);
			form.put("ctrl","send");
			form.put("data",msgobj);
			String content = form.toString();
			if(_self.Send(content)){
				// renewchat followed by resetchat leaves the contact's unread count at 0 for an
				// outgoing message.
				renewchat(to,msg,sdf.format(new Date()));
				resetchat(to);
				SQLiteDatabase smsdb = SQLiteDatabase.openOrCreateDatabase(_self._data_path+"/sms.db",null);
				ContentValues cv = new ContentValues();
				cv.put("`from`", _self._user);
				cv.put("`to`", to);
				cv.put("msg", msg);
				cv.put("dateline", sdf.format(new Date()));
				smsdb.insert("data", null, cv);
				smsdb.close();
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	//跟新某个用户的聊天摘要
	public static void renewchat(String user,String msg,String dateline){
		// Increments msgnum on an existing row or inserts one with msgnum 1, e.g. two incoming
		// messages from a new contact leave msgnum 2.
		SQLiteDatabase chatdb = SQLiteDatabase.openOrCreateDatabase(_self._data_path+"/chat.db",null);
		//检测chat表中，有无此人的摘要
		Cursor c = chatdb.rawQuery("SELECT * FROM data WHERE `user`=?",new String[] {user});
		if(c.getCount()>0){
			//更新该条数据
			c.moveToFirst();
			ContentValues cv = new ContentValues();
			cv.put("msg", msg);
			cv.put("msgnum", c.getInt(c.getColumnIndex("msgnum"))+1);
			cv.put("dateline",dateline );
			chatdb.update("data",cv,"`user`=?",new String[] {user});
		}else{
			ContentValues cv = new ContentValues();
			cv.put("user", user);
			cv.put("msg",msg);
			cv.put("msgnum", 1);
			cv.put("dateline",dateline);
			chatdb.insert("data", null, cv);
		}
		c.close();
		chatdb.close();
	}
	
	//重置某个用户聊天摘要的未读记录
	public static void resetchat(String user){
		// Sets msgnum to 0 for the contact; does nothing if no summary row exists.
		SQLiteDatabase chatdb = SQLiteDatabase.openOrCreateDatabase(_self._data_path+"/chat.db",null);
		//检测chat表中，有无此人的摘要
		Cursor c = chatdb.rawQuery("SELECT * FROM data WHERE `user`=?",new String[] {user});
		if(c.getCount()>0){
			//更新该条数据
			c.moveToFirst();
			ContentValues cv = new ContentValues();
			cv.put("msgnum", "0");
			chatdb.update("data",cv,"`user`=?",new String[] {user});
		}
		c.close();
		chatdb.close();
	}
	
	//获得聊天摘要列表
	public static List<JIMSChat> getchatlist(){
		// Newest conversation first, since dateline strings in yyyy-MM-dd HH:mm:ss form sort
		// chronologically as text.
		List<JIMSChat> chats = new ArrayList<JIMSChat>();
		SQLiteDatabase chatdb = SQLiteDatabase.openOrCreateDatabase(_self._data_path+"/chat.db",null);
		Cursor c = chatdb.rawQuery("SELECT * FROM data ORDER BY dateline DESC",null);
		if(c.getCount()>0){
			for(int j=0;j<c.getCount();j++){
				// The cursor starts before the first row, so each moveToNext lands on row j.
				c.moveToNext();
				JIMSChat chat = new JIMSChat();
				chat.user = c.getString(c.getColumnIndex("user"));
				chat.msg = c.getString(c.getColumnIndex("msg"));
				chat.msgnum = c.getString(c.getColumnIndex("msgnum"));
				chat.dateline = c.getString(c.getColumnIndex("dateline"));
				chats.add(chat);
			}
		}
		c.close();
		chatdb.close();
		return 	chats;
	}
	
	//获得短信详情列表
	public static List<JIMSMsg> getmsglist(String to,String datestart,String dateend,String length){
		// Returns messages sent to or from the contact, newest first; a null length means 100, and
		// each non-null date is an exclusive bound.
		List<JIMSMsg> msgs  = new ArrayList<JIMSMsg>();
		SQLiteDatabase smsdb = SQLiteDatabase.openOrCreateDatabase(_self._data_path+"/sms.db",null);
		Cursor c = null;
		if(length==null){
			length = "100";
		}
		// Exactly one of these four branches matches, chosen by which date bounds are given.
		if(datestart!=null && dateend!=null){
			c = smsdb.rawQuery("SELECT * FROM data WHERE (`from`=? OR `to`=?) AND dateline>? AND dateline<? ORDER BY dateline DESC LIMIT 0,?",new String[] {to,to,datestart,dateend,length});
		}
		if(datestart==null && dateend!=null){
			c = smsdb.rawQuery("SELECT * FROM data WHERE (`from`=? OR `to`=?) AND dateline<? ORDER BY dateline DESC LIMIT 0,?",new String[] {to,to,dateend,length});
		}
		if(datestart!=null && dateend==null){
			c = smsdb.rawQuery("SELECT * FROM data WHERE (`from`=? OR `to`=?) AND dateline>? ORDER BY dateline DESC LIMIT 0,?",new String[] {to,to,datestart,length});
		}
		if(datestart==null && dateend==null){
			c = smsdb.rawQuery("SELECT * FROM data WHERE (`from`=? OR `to`=?) ORDER BY dateline DESC LIMIT 0,?",new String[] {to,to,length});
		}
		if(c!=null && c.getCount()>0){
			for(int j=0;j<c.getCount();j++){
				c.moveToNext();
				JIMSMsg msg = new JIMSMsg();
				msg.from = c.getString(c.getColumnIndex("from"));
				msg.to = c.getString(c.getColumnIndex("to"));
				msg.msg = c.getString(c.getColumnIndex("msg"));
				msg.dateline = c.getString(c.getColumnIndex("dateline"));
				msgs.add(msg);
			}
		}
		if(c!=null){
			c.close();
		}
		smsdb.close();
		return msgs;
	}
	//删除聊天摘要
	public static void deletechat(String user){
		// Removes only the summary row; the contact's messages in sms.db stay.
		SQLiteDatabase chatdb = SQLiteDatabase.openOrCreateDatabase(_self._data_path+"/chat.db",null);
		chatdb.delete("data","user=?",new String[] {user});
		chatdb.close();
	}
	//删除与某个用户的全部短信
	public static void deletemsgs(String user){
		// Removes messages in both directions with that contact.
		SQLiteDatabase smsdb = SQLiteDatabase.openOrCreateDatabase(_self._data_path+"/sms.db",null);
		smsdb.delete("data","`from`=? OR `to`=?",new String[] {user,user});
		smsdb.close();
	}
	
	//非Latin-1字符转成\\uXXXX转义
	private static String toUnicodeString(String s){ 
		StringBuffer sb = new StringBuffer(); 
		for ( int i=0; i<s.length(); i++ ){ 
			char c = s.charAt(i); 
			if ( c>=0 && c<=255 ){
				sb.append(c);
			}else{
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString(); 
	}
}
