/*
 * Logs the user in again without any screen, using the username and password kept in MyApp.sp and
 * the shared xUtils client. The outcome is reduced to one string for the listener, so callers
 * branch on "success" and then repeat their own request. Because the same client sends later
 * requests, whatever session it receives here carries over to them.
 */
package com.draretia.circle.util;

import android.content.Context;

import com.draretia.circle.base.MyApp;
import com.draretia.circle.common.NetConstant;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import org.json.JSONObject;

/**
 * 会话过期（respCode "-1"）时用保存的账号密码静默登录。
 */
public class DownloadUtils {

	public interface OnSecretSuccess {
		/** result 为 "success" 表示已重新登录，其他值表示失败 */
		void secretSuccess(String result);
	}

	/** 通过共享客户端重新登录，新的会话 cookie 留在该客户端中 */
	public static void secretLogin(Context context, final OnSecretSuccess listener) {
		RequestParams params = new RequestParams("UTF-8");
		// Missing stored credentials are sent as empty strings; the request is made either way.
		params.addBodyParameter("username", MyApp.sp.getString("username", ""));
		params.addBodyParameter("password", MyApp.sp.getString("password", ""));
		params.addBodyParameter("returnUrl", "mobile");
		params.addBodyParameter("platform", "1");
		XutilsHttpClient.getInstance(context).send(HttpMethod.POST, NetConstant.URL_LOGIN, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Starts as failure, so a parse error or a login field other than
						// "success" (ignoring case) still reports failure; the listener is called
						// once on this path.
						String result = "failure";
						try {
							if ("success".equalsIgnoreCase(new JSONObject(responseInfo.result).getString("login"))) {
								result = "success";
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						listener.secretSuccess(result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Network and HTTP failures report the same "failure" value, so callers
						// cannot tell them apart from a rejected login.
						listener.secretSuccess("failure");
					}
				});
	}
}
