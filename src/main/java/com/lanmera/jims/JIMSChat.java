/*
 * Plain holder for one contact's chat summary row read from chat.db.
 */
package com.lanmera.jims;

public class JIMSChat {
	public String user;//聊天的对象用户
	public String msg;//最近一条消息
	public String msgnum;//最近与此对象聊天，未阅读的短信
	public String dateline;
}
