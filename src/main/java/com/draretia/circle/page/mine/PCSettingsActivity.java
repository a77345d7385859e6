/*
 * Settings screen with two toggles, plus entries for changing the phone number or password, the
 * about page and logout. Auto-login is stored in the app-wide preferences and push receipt in a
 * separate "PushService" file; a missing key counts as on for both. Toggle changes are written at
 * once. Logout asks for confirmation, sends a logout request without waiting for its reply, wipes
 * the login state, push setting and caches, and then opens the main screen.
 */
package com.draretia.circle.page.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.draretia.circle.MainActivity;
import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.IntentUtil;
import com.draretia.circle.util.SPUtils;
import com.draretia.circle.util.XutilsHttpClient;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.draretia.circle.common.NetConstant;

public class PCSettingsActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {
	@ViewInject(R.id.tgb_autoLogin)
	private ToggleButton tgb_autoLogin;
	@ViewInject(R.id.tgb_push)
	private ToggleButton tgb_push;
	
	/**
	 * Static handle to the latest instance, set in onCreate and used as the context for the
	 * change-phone intent.
	 */
	public static Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pc_settings_layout);
		ViewUtils.inject(this);
		activity = this;

		if (MyApp.sp.getBoolean("auto_login", true)) {
			tgb_autoLogin.setChecked(true);
		} else {
			tgb_autoLogin.setChecked(false);
		}
		SharedPreferences sp_push = getSharedPreferences("PushService", Activity.MODE_PRIVATE);
		if (sp_push.getBoolean("receive_push", true)) {
			tgb_push.setChecked(true);
		} else {
			tgb_push.setChecked(false);
		}

		// Listeners are attached only after the initial setChecked calls, so loading the stored
		// values does not write them back.
		tgb_autoLogin.setOnCheckedChangeListener(this);
		tgb_push.setOnCheckedChangeListener(this);

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences.Editor editor = MyApp.editor;
		switch (buttonView.getId()) {
		case R.id.tgb_autoLogin:
			if (isChecked) {
				editor.putBoolean("auto_login", true);
			} else {
				editor.putBoolean("auto_login", false);
			}
			break;
		case R.id.tgb_push:
			if (isChecked) {
				// The push flag is committed straight to its own preferences file, apart from the
				// shared editor.
				getSharedPreferences("PushService", Activity.MODE_PRIVATE).edit().putBoolean("receive_push", true).commit();
			} else {
				getSharedPreferences("PushService", Activity.MODE_PRIVATE).edit().putBoolean("receive_push", false).commit();
			}
			break;
		}
		// Commits the shared editor, which holds the auto-login change; for the push toggle it has
		// nothing new to write.
		editor.commit();
	}

	@OnClick({ R.id.modifyPhone, R.id.back,R.id.modify_password, R.id.aboutUs,R.id.logout })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.modifyPhone:
			startActivity(new Intent(activity,ModifyPhoneFirstActivity.class)); //修改手机号
			break;
		case R.id.back:
			finish();
			break;
		case R.id.modify_password:
			IntentUtil.start_activity(this, ModifyPwdActivity.class); // 修改密码
			break;
		case R.id.aboutUs:
			startActivity(new Intent(this,AboutUsActivity.class));
			break;
		case R.id.logout:
			showLogoutDialog();  //注销登录
			break;
		}
	}
	
	private void showLogoutDialog() {
		new AlertDialog.Builder(this).setMessage("确定要退出当前账号？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
				}).setNegativeButton("取消", null).show();
	}
	
	private void logout() {
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		try {
			// No callback is passed and the answer is not awaited. The finally block clears local
			// data and opens the main screen even if send throws.
			httpUtils.send(HttpRequest.HttpMethod.POST, NetConstant.LOGOUT, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			clearData();
			IntentUtil.start_activity(this, MainActivity.class);
		}
	}
	
	private void clearData() {
		SharedPreferences.Editor editor = MyApp.editor;
		// Marks the account as logged out and blanks the stored password; the shared client
		// reference is dropped as well.
		editor.putBoolean("login_status", false);
		editor.putString("password", "");
		editor.commit();
		MyApp.client = null;

		SharedPreferences sp_push = getSharedPreferences("PushService", Activity.MODE_PRIVATE);
		// Push receipt goes back to its default of on for whoever logs in next.
		sp_push.edit().putBoolean("receive_push", true).commit();
		
		CacheHelper.getInstance().clearCache();
		CommonUtils.clearFileCache(this, "topic_name");

		SPUtils.clear(this);
	}
}
