/*
 * Application singleton holding process-wide state. instance is set in onCreate, so getInstance
 * returns null before then. sp and editor are opened in onCreate as well, and every caller shares
 * them. Activities register through addActivity and removeActivity so that exit can finish them
 * all before it kills the process.
 */
package com.draretia.circle.base;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import com.lidroid.xutils.HttpUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用入口：全局偏好设置、共享的网络客户端、登录状态、Activity 栈和意见草稿。
 */
public class MyApp extends Application {

	private static MyApp instance;
	/** 账号、密码、登录状态等偏好（与 SPUtils 的文件分开，退出登录时不被清空） */
	public static SharedPreferences sp;
	public static SharedPreferences.Editor editor;
	/** 带会话 cookie 的共享客户端，由 XutilsHttpClient 延迟创建；退出登录时置 null */
	public static HttpUtils client;

	/**
	 * Registry of live activities; add ignores duplicates, so repeated registration leaves one
	 * entry.
	 */
	private final List<Activity> activities = new ArrayList<Activity>();
	/** 未发送的意见反馈草稿，只保存在内存中 */
	private String letMeSayText;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		sp = getSharedPreferences("circle_config", MODE_PRIVATE);
		editor = sp.edit();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static MyApp getInstance() {
		return instance;
	}

	public boolean getLoginStatus() {
		// Reads a stored flag and returns false when nothing has been saved.
		return sp.getBoolean("login_status", false);
	}

	public void addActivity(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/** 关闭所有 Activity 并结束进程 */
	public void exit() {
		// Walks a copy, so removeActivity calls triggered by finishing cannot alter the list being
		// iterated.
		for (Activity a : new ArrayList<Activity>(activities)) {
			a.finish();
		}
		activities.clear();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public String getLetMeSayText() {
		return letMeSayText;
	}

	public void setLetMeSayText(String letMeSayText) {
		this.letMeSayText = letMeSayText;
	}
}
