/*
 * Drives the sign-up screen: the back, get-code and register clicks route to finish, getCode and
 * register. getCode checks the phone number and POSTs it. When the server answers respCode "1",
 * afterSuccess disables the code label and starts a worker thread that counts down 120 seconds
 * through handler, which updates the label and finally re-enables it. The label's text is the
 * gate: a countdown starts only while it reads the get_verifyCode string. register validates every
 * field in a fixed order, POSTs them, and on respCode "1" opens the login screen.
 */
package com.draretia.circle;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.util.AllCapTransformationMethod;
import com.draretia.circle.util.CommonUtils;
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

/**
 * 注册界面
 */
@SuppressLint("HandlerLeak")
public class RegisterActivity extends BaseActivity {

	@ViewInject(R.id.et_phone)
	private EditText et_phone;
	@ViewInject(R.id.et_identifyCode)
	private EditText et_identifyCode;
	@ViewInject(R.id.et_ID)
	private EditText et_ID;
	@ViewInject(R.id.et_realName)
	private EditText et_realName;
	@ViewInject(R.id.et_username)
	private EditText et_username;
	@ViewInject(R.id.et_pwd)
	private EditText et_pwd;
	@ViewInject(R.id.et_confirmPwd)
	private EditText et_confirmPwd;
	@ViewInject(R.id.et_email)
	private EditText et_email;
	@ViewInject(R.id.identifyCode)
	private TextView tv_identifyCode;
	
	//监听EditText结束和开始位置
	private int editStart;
	private int editEnd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		// Must follow setContentView: the @ViewInject fields and the @OnClick binding are resolved
		// against the inflated layout, so before this every view field is null.
		ViewUtils.inject(this);
		
		//将输入的小写转为大写
	    et_ID.setTransformationMethod(new AllCapTransformationMethod());
	    //过滤输入的字符长度
	    et_ID.setFilters(new InputFilter[] {new InputFilter.LengthFilter(19)});
	    // The length filter admits up to 19 characters while this watcher allows 18, so at most
	    // one extra character can appear, and it is removed with a toast.
	    et_ID.addTextChangedListener(new TextWatcher() {   
            public void onTextChanged(CharSequence s, int start, int before,int count) {   
            }   
            public void beforeTextChanged(CharSequence s, int start, int count,   
                            int after) {  
            }   
            public void afterTextChanged(Editable s) {   
            	editStart = et_ID.getSelectionStart();
            	editEnd = et_ID.getSelectionEnd();
            	if (et_ID.getText().length() > 18) {
            		CommonUtils.showToast(activity, "限18位以内");
            		// Deletes from one before the selection start to the selection end, which
            		// drops the character just typed in front of the cursor.
            		s.delete(editStart - 1, editEnd);
            		int tempSelection = editStart;
            		et_ID.setText(s);
            		et_ID.setSelection(tempSelection);
				}
            }   
        });   
	}

	@OnClick({ R.id.back, R.id.identifyCode, R.id.btn_register })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();

			break;

		case R.id.identifyCode:
			getCode();

			break;

		case R.id.btn_register:
			register();

			break;

		default:
			break;
		}
	}
	
	/**
	 * 获取验证码
	 */
	private void getCode() {
		String phoneNumber = et_phone.getText().toString().trim();
		if(TextUtils.isEmpty(phoneNumber)){
			CommonUtils.showToast(this, "请输入电话号码");
			return;
		}
		//手机号码正则校验
		if(!phoneNumber.matches("^[1][3-9][0-9]{9}$")){
			CommonUtils.showToast(this, "手机号码无效");
			return;
		}
		
		// Reached only for an 11-digit number whose first digit is 1 and second is 3 to 9;
		// anything else stops earlier with a toast.
		RequestParams params = new RequestParams();
		params.addBodyParameter("mobile", phoneNumber);
		String url = NetConstant.GET_CODE;
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		// The send returns at once; the outcome arrives later through one of the two callbacks.
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			
			@Override
			public void onFailure(HttpException exception, String msg) {
				CommonUtils.showToast(activity, "获取验证码失败");
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// The body must be JSON with respCode and respMsg; a non-JSON body or a
					// missing key throws into the catch, giving the same toast as a network
					// failure. The server's message is shown for every parsed reply, but only code
					// "1" starts the countdown.
					JSONObject jb = new JSONObject(responseInfo.result);
					String respCode = jb.getString("respCode");
					String respMsg = jb.getString("respMsg");
					CommonUtils.showToast(activity, respMsg);
					if("1".equals(respCode)){
						afterSuccess();
					}
				} catch (Exception e) {
					CommonUtils.showToast(activity, "获取验证码失败");
					return;
				}
			}
		});
		
		
	}
	/**
	 * 验证码获取成功后执行
	 */
	private void afterSuccess() {
		String text = (String) tv_identifyCode.getText();
		//判断验证码是否可用
		if (getString(R.string.get_verifyCode).equals(text)) {
			tv_identifyCode.setEnabled(false);
			tv_identifyCode.setTextColor(Color.parseColor("#8F8F8F"));
			tv_identifyCode.setBackgroundResource(R.drawable.bg_cancel_get_code_grey);
			
			// The countdown sleeps, so it runs off the main thread; it sends what = 120, 119, ...
			// 1, one per second, and after the last one-second sleep sends -1, about 120 seconds
			// in all.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					//120秒不可用
					for (int i = 120; i > 0; i--) {
						handler.sendEmptyMessage(i);
						
						try {
							// An interrupted sleep is only logged and the loop goes on, so the -1
							// message is still sent.
							Thread.currentThread().sleep(1000);// 休眠1秒
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						//最后一秒
						if (i == 1) {
							//发消息提示可用
							handler.sendEmptyMessage(-1);
						}
						
					}
					
				}
			}).start();
		}
	}
	//定时器
	private Handler handler = new Handler() {
		// The handler is built while the activity is constructed on the main thread, so these view
		// updates run there even though the messages come from the worker.
		public void handleMessage(Message msg) {
			if (msg.what == -1) {// 结束
				tv_identifyCode.setEnabled(true);
				tv_identifyCode.setTextColor(Color.WHITE);
				// Restoring the get_verifyCode text re-arms the check in afterSuccess; while
				// counting, the label reads a number plus 秒, so further successful replies start
				// no second thread.
				tv_identifyCode.setText(getString(R.string.get_verifyCode));
				tv_identifyCode.setBackgroundResource(R.drawable.bg_cancel_get_code_green);
				
			} else {
				// 设置按钮显示内容
				tv_identifyCode.setText(msg.what + "秒");
			}
		};
	};
	
	/**
	 * 注册
	 */
	private void register() {
		// All inputs are trimmed, so blanks-only counts as empty, and spaces around the passwords
		// are dropped before they are compared and sent.
		String mobile = et_phone.getText().toString().trim();
		String code = et_identifyCode.getText().toString().trim();
		String id = et_ID.getText().toString().trim();
		String realName = et_realName.getText().toString().trim();
		String username = et_username.getText().toString().trim();
		String pwd = et_pwd.getText().toString().trim();
		String confirmPwd = et_confirmPwd.getText().toString().trim();
		String email = et_email.getText().toString().trim();
		
		// Checks run in this order and stop at the first failure, so the user sees one toast at a
		// time.
		if(TextUtils.isEmpty(mobile)){
			CommonUtils.showToast(this, "请输入电话号码");
			return;
		}
		if(!mobile.matches("^[1][3-9][0-9]{9}$")){
			CommonUtils.showToast(this, "手机号码无效");
			return;
		}
		if(TextUtils.isEmpty(code)){
			CommonUtils.showToast(this, "请输入验证码");
			return;
		}
		if(TextUtils.isEmpty(id)){
			CommonUtils.showToast(this, "请输入身份证号");
			return;
		}
		// Accepts 17 digits plus a final digit, X or x, or exactly 15 digits; a lowercase x passes
		// here and is upper-cased when sent.
		if(!id.matches("(^\\d{17}(\\d|X|x)$)|(^\\d{15}$)")){
			CommonUtils.showToast(this, "身份证号格式不正确");
			return;
		}
		if(TextUtils.isEmpty(realName)){
			CommonUtils.showToast(this, "请输入真实姓名");
			return;
		}
		if(TextUtils.isEmpty(username)){
			CommonUtils.showToast(this, "请输入用户名");
			return;
		}
		if(TextUtils.isEmpty(pwd)){
			CommonUtils.showToast(this, "请输入密码");
			return;
		}
		
		if(TextUtils.isEmpty(confirmPwd)){
			CommonUtils.showToast(this, "请输入确认密码");
			return;
		}
		
		if(!pwd.equals(confirmPwd)){
			CommonUtils.showToast(this, "密码输入不一致，请重新输入");
			return;
		}
		if(!CommonUtils.checkPwdDegree(pwd)){
			CommonUtils.showToast(this, getString(R.string.password_so_easy));
			return;
		}
		
		//非必填，但有值时要验证是否合法
		if(!TextUtils.isEmpty(email) && !email.matches("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")){
			CommonUtils.showToast(this, "请输入正确格式的邮箱");
			return;
		}
		
		RequestParams params = new RequestParams();
		params.addBodyParameter("mobile", mobile);
		params.addBodyParameter("randCode", code);
		params.addBodyParameter("idCard", id.toUpperCase());
		params.addBodyParameter("realName", realName);
		params.addBodyParameter("username", username);
		params.addBodyParameter("password", pwd);
		params.addBodyParameter("confirmPassword", confirmPwd);
		params.addBodyParameter("email", email);
		String url = NetConstant.REGISTER;
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, url,params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String msg) {
				CommonUtils.showToast(activity, "注册失败");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject obj = new JSONObject(responseInfo.result);
					String respCode = obj.getString("respCode");
					String respMsg = obj.getString("respMsg");
					CommonUtils.showToast(activity, respMsg);
					if("1".equals(respCode)){
						// Finishing after starting the login screen takes this form off the back
						// stack; any other code leaves the form filled, with the server's message
						// shown.
						startActivity(new Intent(activity, LoginActivity.class));
						finish();
					}
				} catch (Exception e) {
					CommonUtils.showToast(activity, "注册失败");
					return;
				}
			}
		});
		
	}
	

}
