/*
 * Ends the session after a password change. The "log in now" button and an unrepeated back key
 * both call logout, which sends a logout request without waiting for a reply. It then wipes local
 * login data, closes this screen and opens LoginActivity.
 */
package com.draretia.circle.page.mine;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.draretia.circle.LoginActivity;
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
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.draretia.circle.common.NetConstant;

public class ModifyPwdFinishActivity extends BaseActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pwd_finish);
		ViewUtils.inject(this);
	}
	
	@OnClick(R.id.loginRightNow)
	public void onClick(View v){
		switch(v.getId()){
			case R.id.loginRightNow:
				logout();
				break;
		}
	}
	
	private void logout() {
		HttpUtils httpUtils = XutilsHttpClient.getInstance(ModifyPwdFinishActivity.this);
		try {
			// Sent with no callback, so the reply is ignored and local cleanup does not wait for
			// the server.
			httpUtils.send(HttpRequest.HttpMethod.GET, NetConstant.LOGOUT, null);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// In finally, so local data is cleared and the user reaches the login screen even if
			// sending throws.
			clearData();
			finish();
			IntentUtil.start_activity(this, LoginActivity.class);
		}
	}

	// 清除所有数据
	private void clearData() {
		// Drops the shared client reference and stores a logged-out flag and an empty password,
		// then commits them at once.
		MyApp.client = null;
		SharedPreferences.Editor editor = MyApp.editor;
		editor.putBoolean("login_status", false);
		editor.putString("password", "");
		editor.commit();
		// 重设推送状态
		getSharedPreferences("PushService", MODE_PRIVATE).edit().putBoolean("receive_push", true).commit();
		// 清除缓存
		CacheHelper.getInstance().clearCache();
		// The remaining steps also remove the cached topic file, pending push messages and the
		// stored account entry, so none of them carry over to the next login.
		CommonUtils.clearFileCache(this, "topic_name");
		// 清楚未注销时的推送消息
		SPUtils.remove(this, "push_msg");
//		清除银行账号信息
		SPUtils.remove(this, "lorraTia_account");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
//		 按返回键时退出登录
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Back acts like the login button, so leaving this screen always logs out. Returning
			// true stops the default back handling.
			logout();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

}
