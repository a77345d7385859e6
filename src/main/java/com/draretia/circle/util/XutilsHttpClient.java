/*
 * Hands out the single HttpUtils kept in MyApp.client, creating it lazily with an empty
 * BasicCookieStore so cookies set by responses, such as the login session, go out on later
 * requests. The method is synchronized so that racing first calls build only one client.
 */
package com.draretia.circle.util;

import android.content.Context;

import com.draretia.circle.base.MyApp;
import com.lidroid.xutils.HttpUtils;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * 全应用共享的一个 HttpUtils（保存在 MyApp.client），登录得到的会话 cookie 随之后的每个请求发出。
 * 退出登录时 MyApp.client 置 null，下次取到的是不带 cookie 的新客户端。
 */
public class XutilsHttpClient {

	public static synchronized HttpUtils getInstance(Context context) {
		if (MyApp.client == null) {
			HttpUtils client = new HttpUtils();
			client.configCookieStore(new BasicCookieStore());
			MyApp.client = client;
		}
		return MyApp.client;
	}
}
