/*
 * Resets the account password using a verification code requested for a phone number. It runs
 * either as a voluntary forgot-password flow or, when launched with the mustChangePwd extra, as a
 * forced change for the logged-in user. The code button checks the number, posts it and, on
 * respCode "1", calls afterSuccess, whose background thread counts 120 seconds down through
 * handler messages on the button label. The finish button validates every field locally, then
 * posts code, password and mobile. On success it closes the screen; in forced mode it first logs
 * out, clearing stored login data, and opens the login screen.
 */
package com.draretia.circle.page.mine;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draretia.circle.LoginActivity;
import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.SPUtils;
import com.draretia.circle.util.XutilsHttpClient;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

/**
 * 
 * 修改密码／找回密码
 *
 */
public class RetriPwdActivity extends BaseActivity{
	
	@ViewInject(R.id.et_phone)
	private EditText et_phone; // 手机号
	@ViewInject(R.id.et_code)
	private EditText et_code; // 验证码
	@ViewInject(R.id.et_pwd)
	private EditText et_pwd; // 新密码
	@ViewInject(R.id.et_confirmPwd)
	private EditText et_confirmPwd; //确认密码
	@ViewInject(R.id.tv_getcode)
	private TextView tv_getcode; //获取验证码
	@ViewInject(R.id.tv_finish)
	private TextView tv_finish; // 完成
	
	/**
	 * Read once in onCreate; when true, requests take the phone from the cached user, the back
	 * button is hidden, Back must be pressed twice and a successful change forces a logout.
	 */
	private boolean mustChangePwd;
	
	/**
	 * Created on the main thread, so handleMessage runs there even though the countdown thread
	 * sends the messages. msg.what carries the seconds left (120 down to 1) or -1 to restore the
	 * button; for example, what = 45 shows "45秒".
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == -1) {// 计时完毕时触发
				tv_getcode.setEnabled(true);
				tv_getcode.setTextColor(Color.WHITE);
				tv_getcode.setText(getString(R.string.get_verifyCode));
				tv_getcode.setBackgroundResource(R.drawable.bg_cancel_get_code_green);
			} else { // 计时时触发
				tv_getcode.setText(msg.what + "秒");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retrieve_pwd);
		ViewUtils.inject(this);
		// With the extra absent the default false applies, giving the ordinary forgot-password
		// flow.
		mustChangePwd = getIntent().getBooleanExtra("mustChangePwd", false);
		if(mustChangePwd){
			// The field only displays getPhone(); in this mode both requests send getPhone2(), so
			// this text is never read back.
			et_phone.setText(CacheHelper.getInstance().getUser().getPhone());
			et_phone.setEnabled(false);
			findViewById(R.id.tv_hint).setVisibility(View.VISIBLE);
			findViewById(R.id.back).setVisibility(View.GONE);
		}
	}

	/**
	 * True only during the 3-second window after a first Back press in forced mode.
	 */
	private boolean isExit;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Outside forced mode, and for any other key, the event falls through to default handling.
		if (mustChangePwd && keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isExit) {
				CommonUtils.showToast(this, getString(R.string.exit_show));
				isExit = true;
				// A Timer thread clears the flag after 3000 ms, so only a second Back within that
				// window exits the app; either way the key is consumed by returning true.
				new Timer().schedule(new TimerTask() {

					@Override
					public void run() {
						isExit = false;
					}
				}, 3000);
			} else {
				MyApp.getInstance().exit();
			}
		} else {
			return super .onKeyDown(keyCode, event);
		}
		return true;
	}
	
	@OnClick({R.id.back, R.id.tv_getcode, R.id.tv_finish })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.tv_getcode: // 获取验证码
			// The button is disabled first to block duplicate requests; every validation failure,
			// network failure and non-success reply re-enables it.
			tv_getcode.setEnabled(false);
			String phoneNumber;
			if(mustChangePwd){
				phoneNumber = CacheHelper.getInstance().getUser().getPhone2();
			}else{
				phoneNumber = et_phone.getText().toString();
			}
			if (TextUtils.isEmpty(phoneNumber)) { // 判断电话号码是否为空
				tv_getcode.setEnabled(true);
				CommonUtils.showToast(RetriPwdActivity.this, "请输入电话号码");
			} else if (!phoneNumber.matches("^[1][3-9][0-9]{9}$")) { // 判断电话号码是否正确
				tv_getcode.setEnabled(true);
				CommonUtils.showToast(RetriPwdActivity.this, "手机号码无效");
			} else {	
				RequestParams params = new RequestParams();
				params.addBodyParameter("mobile", phoneNumber);
				HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
				String url = NetConstant.GET_FORGET_PWD_CODE; // 获取验证码
				httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						CommonUtils.showToast(activity, "获取验证码失败");
						tv_getcode.setEnabled(true);
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						try {
							JSONObject jb = new JSONObject(response.result);
							String respCode = jb.getString("respCode");
							String msg = jb.getString("respMsg");
							CommonUtils.showToast(activity, msg);
							// Only "1" starts the countdown; any other code shows the server's
							// message and re-enables the button. Unparseable JSON or a missing key
							// lands in the catch.
							if ("1".equals(respCode)) {
								afterSuccess();
							}else{
								tv_getcode.setEnabled(true);
							}
						} catch (Exception e) {
							CommonUtils.showToast(activity, "获取验证码失败");
							tv_getcode.setEnabled(true);
						}
					}
				});
			}
			break;
			
		case R.id.tv_finish: // 完成
			// Disabled for the same reason as the code button; every rejection path below
			// re-enables it.
			tv_finish.setEnabled(false);
			String mobile; // 手机号
			if(mustChangePwd){
				mobile = CacheHelper.getInstance().getUser().getPhone2();
			}else{
				mobile = et_phone.getText().toString();
			}
			String code = et_code.getText().toString(); // 验证码
			String pwd = et_pwd.getText().toString(); // 新密码
			String conPwd = et_confirmPwd.getText().toString(); // 确认密码
			// Checks run in order and stop at the first failure: phone, code, new password,
			// confirmation, equality, and strength last.
			if (TextUtils.isEmpty(mobile)) { // 判断电话号码是否为空
				tv_finish.setEnabled(true);
				CommonUtils.showToast(RetriPwdActivity.this, "请输入手机号码");
			} else if (TextUtils.isEmpty(code)) { // 判断验证码是否为空
				tv_finish.setEnabled(true);
				CommonUtils.showToast(RetriPwdActivity.this, "请输入验证码");
			} else if (TextUtils.isEmpty(pwd)) { // 判断新密码是否为空
				tv_finish.setEnabled(true);
				CommonUtils.showToast(RetriPwdActivity.this, "请输入新密码");
			} else if (TextUtils.isEmpty(conPwd)) { // 判断确认密码是否为空
				tv_finish.setEnabled(true);
				CommonUtils.showToast(RetriPwdActivity.this, "请输入确认密码");
			} else if (!pwd.equals(conPwd)) {
				tv_finish.setEnabled(true);
				CommonUtils.showToast(RetriPwdActivity.this, "两次输入的密码不一致");
			} else if (!CommonUtils.checkPwdDegree(pwd)) { // 判断密码强度
				tv_finish.setEnabled(true);
				CommonUtils.showToast(RetriPwdActivity.this, getString(R.string.password_so_easy));
			} else {
				String url = NetConstant.RETRI_PWD;
				HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
				RequestParams params = new RequestParams();
				params.addBodyParameter("randCode", code);
				params.addBodyParameter("password", pwd);
				params.addBodyParameter("mobile", mobile);
				httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						CommonUtils.showToast(activity, "修改密码失败");
						tv_finish.setEnabled(true);
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						try {
							JSONObject obj = new JSONObject(response.result);
							String respCode = obj.getString("respCode");
							String respMsg = obj.getString("respMsg");
							CommonUtils.showToast(activity, respMsg);
							if ("1".equals(respCode)) {
								// In forced mode the user must sign in again with the new
								// password, so the session is dropped before the login screen
								// opens.
								if(mustChangePwd){
									logout();
									startActivity(new Intent(activity, LoginActivity.class));
								}
								finish();
							}else{
								tv_finish.setEnabled(true);
							}
						} catch (Exception e) {
							CommonUtils.showToast(activity, "修改密码失败");
							tv_finish.setEnabled(true);
						}
					}
				});
				
			}
			
			break;
		}
	}

	/**
	 * Sends the logout GET without a callback and does not wait for it; the finally block makes
	 * sure local data is cleared even if send throws.
	 */
	private void logout(){
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		try {
		    httpUtils.send(HttpRequest.HttpMethod.GET, NetConstant.LOGOUT, null);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			clearData();
		}
	}
	
	/**
	 * Drops the shared client, marks the user logged out with a blank stored password, sets the
	 * push-receive flag back to true, and clears the cache, the topic file cache and two stored
	 * keys. commit writes synchronously.
	 */
	private void clearData() {
		MyApp.client = null;
		SharedPreferences.Editor editor = MyApp.editor;
		editor.putBoolean("login_status", false);
		editor.putString("password", "");
		editor.commit();
		getSharedPreferences("PushService", MODE_PRIVATE).edit().putBoolean("receive_push", true).commit();
		CacheHelper.getInstance().clearCache();
		CommonUtils.clearFileCache(this, "topic_name");
		SPUtils.remove(this, "push_msg");
		SPUtils.remove(this, "lorraTia_account");
	}
	
	private void afterSuccess() {
		// The countdown starts only while the label shows the default text, so a second success
		// during a running countdown does not start another thread.
		final String text = (String) tv_getcode.getText();
		if (getString(R.string.get_verifyCode).equals(text)) { // 只有下列字符串时才处理
			tv_getcode.setEnabled(false);
			tv_getcode.setTextColor(Color.parseColor("#8F8F8F"));
			tv_getcode.setBackgroundResource(R.drawable.bg_cancel_get_code_grey);
		
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Sends 120 down to 1, sleeping one second after each, then sends -1 after the
					// last sleep, so the button resets about 120 seconds after starting.
					for (int i = 120; i > 0; i--) {
						handler.sendEmptyMessage(i);
						try {
							Thread.currentThread().sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (i == 1) {
							handler.sendEmptyMessage(-1);
						}
					}
				}
			}).start();
		}
	}
}
