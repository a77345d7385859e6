/*
 * Runs the first step of changing the bound phone: the user asks for an SMS code for the current
 * number, then submits the number and code for checking. Both requests go through the shared
 * xUtils client and get a JSON reply with respCode and respMsg. "1" means success, "-1" triggers
 * DownloadUtils.secretLogin and reruns the same method if it reports "success", and any other code
 * shows respMsg. After a code is sent, afterSuccess runs a 120-second countdown on a worker thread
 * that posts each tick to handler, which updates tv_getcode on the main thread. A successful check
 * opens ModifyPhoneSecondActivity.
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

public class ModifyPhoneFirstActivity extends BaseActivity{
	
	@ViewInject(R.id.tv_nextStep)
	private TextView tv_nextStep;
	
	/**
	 * Serves as both the request button and the countdown display, and afterSuccess reads its text
	 * to decide whether a countdown may start.
	 */
	@ViewInject(R.id.tv_getcode)
	private TextView tv_getcode;
	
	@ViewInject(R.id.et_oriPhone)
	private EditText et_oriPhone;
	
	@ViewInject(R.id.et_getCode)
	private EditText et_getCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_phone);
		// Must follow setContentView so the ViewInject fields and the OnClick binding find their
		// views in the inflated layout.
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
				getNextStep();
				break;
		}
	}
	
	private void getNextStep(){
		// Only emptiness is checked here; the number format test is done in getVeriCode.
		String mobile=et_oriPhone.getText().toString();
		String code=et_getCode.getText().toString();
		if(TextUtils.isEmpty(mobile)){
			CommonUtils.showToast(ModifyPhoneFirstActivity.this, "请输入手机号码");
		}else if(TextUtils.isEmpty(code)){
			CommonUtils.showToast(ModifyPhoneFirstActivity.this, "请输入验证码");
		}else{
			HttpUtils hu=XutilsHttpClient.getInstance(this);
			RequestParams params=new RequestParams();
			params.addBodyParameter("oldPhone", mobile);
			params.addBodyParameter("randCode", code);
			String url=NetConstant.VERIFY_OLD_PHONE;
			// The reply arrives in the callback after this method has returned.
			hu.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException e, String arg1) {
					CommonUtils.showToast(activity,"校验失败，请检查网络或联系客服");
				}

				@Override
				public void onSuccess(ResponseInfo<String> response) {
					try{
						// A body that is not JSON or lacks either field throws, and the catch
						// shows the same message as a network failure.
						JSONObject obj=new JSONObject(response.result);
						String respCode=obj.getString("respCode");
						String respMsg=obj.getString("respMsg");
						if("1".equals(respCode)){
							CommonUtils.showToast(activity,respMsg);
							// Finishing here means the back key in step two does not return to
							// this screen.
							startActivity(new Intent(activity, ModifyPhoneSecondActivity.class));
							finish();
						}else if("-1".equals(respCode)){
							// Session expired: log in again silently, then rerun getNextStep,
							// which re-reads both fields. If the login status is anything other
							// than "success", nothing further happens and no message is shown.
							DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
								
								@Override
								public void secretSuccess(String loginStatus) {
									if("success".equals(loginStatus)){
										getNextStep();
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
	
	//获取验证码，仅用于更换绑定手机的第一步
	private void getVeriCode(){
		String phoneNumber=et_oriPhone.getText().toString();
		if(TextUtils.isEmpty(phoneNumber)){
			CommonUtils.showToast(ModifyPhoneFirstActivity.this, "请输入电话号码");
		}else if(!phoneNumber.matches("^[1][3-9][0-9]{9}$")){
			CommonUtils.showToast(ModifyPhoneFirstActivity.this, "手机号码无效");
		}else{
			RequestParams p=new RequestParams();
			p.addBodyParameter("oldPhone", phoneNumber);
			HttpUtils httpUtils= XutilsHttpClient.getInstance(ModifyPhoneFirstActivity.this);
			String url=NetConstant.GET_OLD_PHONE_CODE;
			httpUtils.send(HttpRequest.HttpMethod.POST, url, p, new RequestCallBack<String>() {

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
							// Only a "1" reply starts the countdown, so a failed request leaves
							// the button enabled.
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
	 * Created during field initialisation on the main thread, so handleMessage runs there and may
	 * touch views. msg.what carries the seconds left, and -1 means reset. For example, what = 45
	 * shows 45 followed by the seconds suffix.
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
		// While a countdown runs, the label shows a seconds value and matches neither string, so a
		// second success cannot start another thread.
		if("获取验证码".equals(text)||"重新获取验证码".equals(text)){
			tv_getcode.setEnabled(false);
			new Thread(new Runnable() {
	
				@Override
				public void run() {
					// Sends 120, 119 … 1, each followed by a one-second sleep. After the sleep for
					// i = 1 it sends -1, so the button is re-enabled about 120 seconds after it
					// was greyed out.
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
