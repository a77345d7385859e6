/*
 * Takes the new password twice, checks it locally, and posts it to the reset endpoint together
 * with the original password and email taken from the intent extras. When the server accepts it,
 * the screen opens the finish screen and closes the earlier password and settings screens. When
 * the server answers -1, it logs in silently and submits again.
 */
package com.draretia.circle.page.mine;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.DownloadUtils;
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

import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

public class ModifyPwdTwiceActivity extends BaseActivity {

	@ViewInject(R.id.et_firstPd)
	private EditText et_first;
	
	@ViewInject(R.id.et_secondPd)
	private EditText et_second;
	
	/**
	 * Both values are read from intent extras in onCreate and may be null; they go into the
	 * request body exactly as received.
	 */
	private String origPwd;
	private String email;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twice_pwd);
		// Injection has to run after setContentView so that the annotated EditTexts resolve to
		// views in this layout.
		ViewUtils.inject(this);
		origPwd = this.getIntent().getStringExtra("origPwd");
		email = this.getIntent().getStringExtra("email");
	}
	
	@OnClick({R.id.back, R.id.tv_confirmPd_submit})
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.tv_confirmPd_submit:
				confirmCommit();
				break;
		}
	}
	
	/**
	 * The checks run in a fixed order and stop at the first failure, so only one toast appears:
	 * empty new password, empty confirmation, mismatch, same as the original (skipped when no
	 * original was supplied), then the strength rule.
	 */
	private void confirmCommit() {
		String newPwd = et_first.getText().toString();
		String secondPd = et_second.getText().toString();
		if (TextUtils.isEmpty(newPwd)) {
			CommonUtils.showToast(this, "请输入新密码");
		} else if (TextUtils.isEmpty(secondPd)) {
			CommonUtils.showToast(this, "请输入确认密码");
		} else if (!newPwd.equals(secondPd)) {
			CommonUtils.showToast(this, "两次输入的密码不一致");
		} else if (!TextUtils.isEmpty(origPwd) && newPwd.equals(origPwd)) {
			CommonUtils.showToast(this, "与原始密码相同，请输入不一样的密码");
		} else if (!CommonUtils.checkPwdDegree(newPwd)) {
			CommonUtils.showToast(this, getString(R.string.password_so_easy));
		} else {
			HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
			RequestParams params = new RequestParams("UTF-8");
			params.addBodyParameter("origPwd", origPwd);
			params.addBodyParameter("newPwd", newPwd);
			params.addBodyParameter("email", email);
			httpUtils.send(HttpRequest.HttpMethod.POST, NetConstant.RESET_SUBMIT, 
					params, new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException arg0, String arg1) {
							CommonUtils.showToast(activity, checkNetwork);
						}

						@Override
						public void onSuccess(ResponseInfo<String> arg0) {
							try {
								JSONObject json = new JSONObject(arg0.result);
								String respCode = json.getString("respCode");
								String respMsg = json.getString("respMsg");
								// On success the two earlier screens are also finished through
								// their static activity references, so Back cannot return into the
								// flow.
								if ("1".equals(respCode)) {
									startActivity(new Intent(activity, ModifyPwdFinishActivity.class));
									ModifyPwdActivity.activity.finish();
									PCSettingsActivity.activity.finish();
									ModifyPwdTwiceActivity.this.finish();
								} else if ("-1".equals(respCode)) {
									// On -1 a background login is tried; only a "success" status
									// runs the whole submit again, which re-reads both fields and
									// re-validates them.
									DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
										
										@Override
										public void secretSuccess(String loginStatus) {
											if ("success".equals(loginStatus)) {
												confirmCommit();
											}
										}
									});
								} else {
									CommonUtils.showToast(activity, respMsg);
								}
							} catch (Exception e) {
								CommonUtils.showToast(activity, checkNetwork);
							}
						}
			});
		}
	}
}
