/*
 * Callback interface through which the service delivers received messages and authentication
 * failures.
 */
package com.lanmera.jims;

import java.util.List;

public interface JIMSCallBack {
	void onMsgRecv(List<JIMSMsg> list);//手机收到短信
	void onAuthError();//服务器返回认证失败，需要重新登陆
}
