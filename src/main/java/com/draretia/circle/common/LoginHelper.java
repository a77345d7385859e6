/*
 * Manages the login session with the server. autoLogin replays the saved username and password,
 * then either loads the profile, forces a logout, or returns to MainActivity. setCookies prepares
 * a cookie store for a session id, the two getUserInfo variants fetch the profile into
 * CacheHelper, and logout with clearData wipes local credentials and caches. Preferences are
 * written through the shared MyApp editor, so every branch that changes them must commit. Most
 * paths that open MainActivity also finish the calling Activity.
 */
package com.draretia.circle.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.draretia.circle.MainActivity;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.entity.User;
import com.draretia.circle.page.mine.CacheHelper;
import com.draretia.circle.page.mine.RetriPwdActivity;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.GsonUtil;
import com.draretia.circle.util.IntentUtil;
import com.draretia.circle.util.LoginGetData;
import com.draretia.circle.util.SPUtils;
import com.draretia.circle.util.XutilsHttpClient;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

public class LoginHelper{
	
	/**
	 * Created on the first getInstance call; the helper holds no other fields.
	 */
	private static LoginHelper instance;
	
	private LoginHelper(){
		
	}

	public static LoginHelper getInstance() {
		if (instance == null) {
			instance = new LoginHelper();
		}
		return instance;
	}
	
	/**
	 * 自动登录
	 * @param context
	 */
	public void autoLogin(final Activity context){
		// Credentials come from MyApp.sp; missing values are sent as empty strings instead of
		// skipping the request.
		RequestParams params = new RequestParams("UTF-8");  
		params.addBodyParameter("username", MyApp.sp.getString("username", ""));
		params.addBodyParameter("password",MyApp.sp.getString("password", ""));
		params.addBodyParameter("returnUrl", "mobile");
		params.addBodyParameter("platform", "1");
		final HttpUtils client = XutilsHttpClient.getInstance(context);
		client.send(HttpMethod.POST, NetConstant.URL_LOGIN, params, new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				
				SharedPreferences.Editor editor = MyApp.editor;
				try {
					JSONObject jb = new JSONObject(responseInfo.result);
					String login = jb.getString("login");
					// getInt throws if modifyPWDFlag is absent, so even a successful login then
					// falls into the catch branch that clears the password.
					int modifyPWDFlag = jb.getInt("modifyPWDFlag");
					if("success".equalsIgnoreCase(login)){
						LoginGetData.getAccountBaseInfo(context);
						// A flag of 1 logs the user out instead of continuing, which clears the
						// stored credentials.
						if (modifyPWDFlag == 1) {
							logout(context);
						} else {
							// The profile request is asynchronous, so MainActivity starts before
							// CacheHelper holds the new User.
							LoginHelper.getUserInfo(context);
							context.startActivity(new Intent(context, MainActivity.class));
							context.finish();
						}
					}else if("failure".equalsIgnoreCase(login)){
						editor.putBoolean("login_status", false);//登陆失败
						editor.putString("password", "");//登陆失败, 清除缓存密码
						context.startActivity(new Intent(context, MainActivity.class));
						context.finish();
					}
				} catch (Exception e) {
					editor.putBoolean("login_status", false);//登陆失败
					editor.putString("password", "");//登陆失败, 清除缓存密码
					context.startActivity(new Intent(context, MainActivity.class));
					context.finish();
				}finally{
					// The commit runs on every outcome, so the cleared password and the false
					// login_status are saved even when parsing failed.
					editor.commit();
				}
			}
			
			@Override
			public void onFailure(HttpException e, String result) {
				// On a network failure the toast and navigation wait 1500 ms, and stored
				// credentials are left unchanged.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						CommonUtils.showToast(context, "请检查网络或联系客服");
						context.startActivity(new Intent(context,MainActivity.class));
						context.finish();
					}
				}, 1500);
			}
		});
	}

	// 添加cookies
	public static void setCookies(HttpUtils httpUtils, String sessionId) {
		// A fresh store is built, so any cookie store already configured on httpUtils is replaced;
		// all three cookies are scoped to NetConstant.IP.
		CookieStore cookieStore = new BasicCookieStore();
		BasicClientCookie sessionCookie = new BasicClientCookie("JSESSIONID", sessionId);
		sessionCookie.setDomain(NetConstant.IP);
		cookieStore.addCookie(sessionCookie);

		BasicClientCookie siteIdCookie = new BasicClientCookie("_site_id_cookie",
				"1");
		siteIdCookie.setDomain(NetConstant.IP);
		cookieStore.addCookie(siteIdCookie);

		BasicClientCookie languageCookie = new BasicClientCookie("clientlanguage",
				"zh_CN");
		languageCookie.setDomain(NetConstant.IP);
		cookieStore.addCookie(languageCookie);

		httpUtils.configCookieStore(cookieStore);
	}
	
	
	

	/**
	 * 获取用户信息
	 */
	public static void getUserInfo(final Activity context, final int modifyPWDFlag) {
		// Unlike the one-argument variant, this one navigates: flag 1 opens RetriPwdActivity with
		// mustChangePwd set to true, and any other value opens MainActivity. A transport failure
		// also opens MainActivity, while a respCode other than "1" or a parse error leaves the
		// activity open.
		HttpUtils httpUtils = XutilsHttpClient.getInstance(context);
		httpUtils.send(HttpMethod.POST, NetConstant.DOMAIN
				+ "/mobile/member/userinfo2.jspx", new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String message) {
				context.startActivity(
						new Intent(context, MainActivity.class));
				context.finish();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jb = new JSONObject(responseInfo.result);
					String respCode = jb.getString("respCode");
					if ("1".equals(respCode)) {
						String json = jb
								.getJSONObject("dataResult").toString();
						User user = GsonUtil.jsonToBean(json, User.class);
						CacheHelper.getInstance().setUser(user);
                        if (modifyPWDFlag == 1) {
                            Intent intent = new Intent(context,RetriPwdActivity.class);
                            intent.putExtra("mustChangePwd", true);
                            context.startActivity(intent);
                            context.finish();
                        } else {
                            context.startActivity(new Intent(context, MainActivity.class));
                            context.finish();
                        }
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 退出
	 * @param context
	 */
	private static void logout(final Context context) {
		// The logout request has no callback, so clearData and the navigation in finally run at
		// once, before the server replies and even if send throws.
		HttpUtils httpUtils = XutilsHttpClient.getInstance(context);
		try {
			httpUtils.send(HttpMethod.POST, NetConstant.DOMAIN
					+ "/mobile/member/logout.jspx", null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			clearData(context);
			IntentUtil.start_activity(context, MainActivity.class);
		}
	}

	private static void clearData(Context context) {
		// 登录标识置为false，登录flag清零
		SharedPreferences.Editor editor = MyApp.editor;
		// Login state is reset first; the client is then dropped and the user, topic file cache
		// and SPUtils data are cleared.
		editor.putBoolean("login_status", false);
		editor.putString("password", "");
		editor.commit();
		MyApp.client = null;
		// receive_push is set to true, so the next user starts with push enabled whatever the
		// previous choice was.
		context.getSharedPreferences("PushService", Context.MODE_PRIVATE).edit().putBoolean("receive_push", true).commit();
		CacheHelper.getInstance().clearCache();
		CommonUtils.clearFileCache(context, "topic_name");
		SPUtils.clear(context);
	}
	
	public static void getUserInfo(final Activity context) {
		// Only refreshes the cached User; failures and codes other than "1" are ignored and
		// nothing navigates, so callers handle screen changes themselves.
		HttpUtils httpUtils = XutilsHttpClient.getInstance(context);
		httpUtils.send(HttpMethod.POST, NetConstant.DOMAIN
				+ "/mobile/member/userinfo2.jspx", new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String message) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jb = new JSONObject(responseInfo.result);
					String respCode = jb.getString("respCode");
					if ("1".equals(respCode)) {
						String json = jb
								.getJSONObject("dataResult").toString();
						User user = GsonUtil.jsonToBean(json, User.class);
						CacheHelper.getInstance().setUser(user);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
