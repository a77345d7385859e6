/*
 * Runs the second step of changing the bound phone: the user requests an SMS code for the new
 * number, then submits the number and code for verification. Both requests post through the shared
 * xUtils client and read respCode and respMsg from a JSON reply. "1" is success, "-1" calls
 * DownloadUtils.secretLogin and reruns the method after a "success" login, and any other code
 * shows respMsg. A sent code greys out tv_getcode and starts a 120-second countdown thread whose
 * ticks reach the main thread through handler. Verification success opens
 * ModifyPhoneFinishActivity and closes this screen.
 */
package com.draretia.circle.page.mine;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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

public class ModifyPhoneSecondActivity extends BaseActivity{

	
	/**
	 * Its text is the countdown state that afterSuccess checks before starting a new countdown.
	 */
	@ViewInject(R.id.tv_getcode)
	private TextView tv_getcode;
	@ViewInject(R.id.tv_nextStep)
	private TextView tv_nextStep;
	@ViewInject(R.id.et_newPhone)
	private EditText et_newPhone;
	@ViewInject(R.id.et_getCode)
	private EditText et_getCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_second);
		// Injection needs the layout set first, or the annotated fields and click bindings find no
		// views.
		ViewUtils.inject(this);
	}
	
	@OnClick({R.id.back,R.id.tv_getcode,R.id.tv_nextStep})
	public void onClick(View v){
		switch(v.getId()){
			case R.id.back:
				finish();
				break;
			case R.id.tv_getcode:
				getVeriCode();
				break;
			case R.id.tv_nextStep:
				nextStep();
				break;
		}
	}
	
	private void nextStep(){
		// Only emptiness is checked here; the 11-digit pattern applies only in getVeriCode.
		String mobile=et_newPhone.getText().toString();
		String code=et_getCode.getText().toString();
		if(TextUtils.isEmpty(mobile)){
			CommonUtils.showToast(ModifyPhoneSecondActivity.this, "请输入手机号码");
		}else if(TextUtils.isEmpty(code)){
			CommonUtils.showToast(ModifyPhoneSecondActivity.this, "请输入验证码");
		}else{
			HttpUtils hu=XutilsHttpClient.getInstance(this);
			RequestParams params=new RequestParams();
			params.addBodyParameter("newPhone", mobile);
			params.addBodyParameter("randCode", code);
			String url=NetConstant.VERIFY_NEW_PHONE;
			// Posts newPhone and randCode; the outcome is handled asynchronously in the callback.
			hu.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					CommonUtils.showToast(activity,"校验失败，请检查网络或联系客服");
				}

				@Override
				public void onSuccess(ResponseInfo<String> response) {
					try{
						// A malformed reply or a missing respCode or respMsg throws into the
						// catch, which shows the same message as a network failure.
						JSONObject obj=new JSONObject(response.result);
						String respCode=obj.getString("respCode");
						String respMsg=obj.getString("respMsg");
						if("1".equals(respCode)){
							// The finish screen is started and this one is finished, so back from
							// the finish screen skips this step.
							startActivity(new Intent(activity, ModifyPhoneFinishActivity.class));
							CommonUtils.showToast(activity,respMsg);
							finish();
						}else if("-1".equals(respCode)){
							// Session expired: after a silent re-login that reports "success",
							// nextStep runs again with the field values current at that moment.
							// Any other status ends the attempt without a message.
							DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
								
								@Override
								public void secretSuccess(String loginStatus) {
									if("success".equals(loginStatus)){
										nextStep();
									}
								}
							});
						}else{
							CommonUtils.showToast(activity, respMsg);
						}
					}catch(Exception e){
						CommonUtils.showToast(activity,"校验失败，请检查网络或联系客服");
					}
				}
			});
		}
	}
	
	//获取验证码
	private void getVeriCode(){
		String phoneNumber=et_newPhone.getText().toString();
		if(TextUtils.isEmpty(phoneNumber)){
			CommonUtils.showToast(ModifyPhoneSecondActivity.this, "请输入电话号码");
		}else if(!phoneNumber.matches("^[1][3-9][0-9]{9}$")){
			CommonUtils.showToast(ModifyPhoneSecondActivity.this, "手机号码无效");
		}else{
			RequestParams params=new RequestParams();
			params.addBodyParameter("newPhone", phoneNumber);
			HttpUtils httpUtils= XutilsHttpClient.getInstance(this);
			String url=NetConstant.GET_NEW_PHONE_CODE;
			httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException e, String arg1) {
					CommonUtils.showToast(activity,"获取验证码失败，请检查网络或联系客服");
				}

				@Override
				public void onSuccess(ResponseInfo<String> response) {
					try{
						JSONObject jb = new JSONObject(response.result);
						String respCode = jb.getString("respCode");
						String respMsg = jb.getString("respMsg");
						if ("1".equals(respCode)) {
							CommonUtils.showToast(activity, respMsg);
							// Only a "1" reply disables the button and starts the countdown.
							afterSuccess();
						}else if("-1".equals(respCode)){
							DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
								
								@Override
								public void secretSuccess(String loginStatus) {
									if("success".equals(loginStatus)){
										getVeriCode();
									}
								}
							});
						}else {
							CommonUtils.showToast(activity, respMsg);
						}
				   }catch(Exception e){
					   CommonUtils.showToast(activity,"获取验证码失败，请检查网络或联系客服");
				   }					
				}
			});
		}
	}
	
	/**
	 * Bound to the main thread's looper because it is built during field initialisation, so the
	 * worker thread's messages update the view safely there. A positive what is the seconds left,
	 * and -1 restores the retry label and re-enables the button.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == -1) {
				tv_getcode.setText("重新获取验证码");
				tv_getcode.setEnabled(true);
			}else {
				tv_getcode.setText(msg.what + "秒");
			}
		};
	};
	
	/**
	 * 获取验证码成功之后置灰button
	 */
	private void afterSuccess() {
		String text = (String) tv_getcode.getText();
		// A label showing a seconds value matches neither string, so repeated successes during a
		// countdown do not spawn parallel threads.
		if("获取验证码".equals(text)||"重新获取验证码".equals(text)){
			tv_getcode.setEnabled(false);
			new Thread(new Runnable() {
	
				@Override
				public void run() {
					// Ticks 120 down to 1 with a one-second sleep after each. The -1 reset is sent
					// after the last sleep, about 120 seconds in total.
					for (int i = 120; i > 0; i--) {
						handler.sendEmptyMessage(i);
						try {
							Thread.currentThread().sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (i == 1) {
							// 重新设置按钮文字
							handler.sendEmptyMessage(-1);
						}
					}
				}
			}).start();
		}
	}
}
