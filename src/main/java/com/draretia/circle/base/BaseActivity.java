/*
 * Base for the app's activities: it hides the title bar and keeps a reference to itself and a
 * network error text. It registers with MyApp on create and unregisters on destroy, which lets
 * MyApp.exit finish it.
 */
package com.draretia.circle.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * 所有页面的基类：无标题栏，登记到 MyApp 的 Activity 栈。
 */
public class BaseActivity extends Activity {

	protected Activity activity;
	/** 网络或服务器出错时的提示 */
	protected String checkNetwork;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		activity = this;
		checkNetwork = "请检查网络或联系客服";
		MyApp.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApp.getInstance().removeActivity(this);
	}
}
