/*
 * Checks the user's current password before a password change. The entered value is posted to the
 * reset endpoint, and on respCode "1" it is passed on as the "origPwd" extra to
 * ModifyPwdTwiceActivity. On "-1" a silent re-login through DownloadUtils.secretLogin reruns
 * nextStep, and any other code shows respMsg.
 */
package com.draretia.circle.page.mine;

import android.app.Activity;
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

public class ModifyPwdActivity extends BaseActivity{
	
	/**
	 * Static, assigned in onCreate to the current instance; the toasts and intents in this class
	 * use it.
	 */
	public static Activity activity;
	@ViewInject(R.id.et_password)
	private EditText et_password;
	
	/**
	 * Kept as a field so the callback, which runs after nextStep returns, can forward the same
	 * value in the intent.
	 */
	private String origPwd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pwd);
		ViewUtils.inject(this);
		activity=ModifyPwdActivity.this;
	}
	
	@OnClick({R.id.back,R.id.tv_nextStep})
	public void onClick(View v){
		switch(v.getId()){
			case R.id.back:
				finish();
				break;
			case R.id.tv_nextStep:
				nextStep();
				break;
		}
	}
	
	private void nextStep(){
		origPwd=et_password.getText().toString();
		if(TextUtils.isEmpty(origPwd)){
			CommonUtils.showToast(activity, "请输入原始密码");
		}else{
			// Built with UTF-8 so the password body parameter is encoded as UTF-8.
			RequestParams params=new RequestParams("UTF-8");
			params.addBodyParameter("origPwd", origPwd);
			HttpUtils httpUtils=XutilsHttpClient.getInstance(this);
			String reqUrl=NetConstant.RESET_PASSWORD;
			httpUtils.send(HttpRequest.HttpMethod.POST, reqUrl, params, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException e, String arg1) {
					// The message comes from checkNetwork; the catch below reuses it for
					// unreadable replies.
					CommonUtils.showToast(activity, checkNetwork);
				}

				@Override
				public void onSuccess(ResponseInfo<String> response) {
					try{
						JSONObject result=new JSONObject(response.result);
						String respCode=result.getString("respCode");
						String respMsg=result.getString("respMsg");
						if("1".equals(respCode)){
							CommonUtils.showToast(activity, respMsg);
							Intent intent=new Intent(activity,ModifyPwdTwiceActivity.class);
							// The next screen receives the already checked password under the key
							// "origPwd".
							intent.putExtra("origPwd", origPwd);
							// This screen is not finished, so back from the next step returns here
							// with the field still filled.
							startActivity(intent);
						}else if("-1".equals(respCode)){
							// On "-1", re-login silently and rerun nextStep only if the status is
							// "success". Otherwise the attempt ends without a message.
							DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
								
								@Override
								public void secretSuccess(String loginStatus) {
									if("success".equals(loginStatus)){
										nextStep();
									}
								}
							});
						} else{
							CommonUtils.showToast(activity, respMsg);
						}
					}catch(Exception e){
						CommonUtils.showToast(activity, checkNetwork);
					}
				}
			});
		}
	}
}
