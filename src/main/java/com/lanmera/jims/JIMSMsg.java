/*
 * Plain holder for one message, whether sent, received or read from sms.db.
 */
package com.lanmera.jims;

public class JIMSMsg {
	public String from;
	public String to;
	public String msg;
	public String dateline;
}
