/*
 * Drives the sign-in screen. onCreate injects the views, fills the account field from shared
 * preferences and adds text and focus listeners that show each clear button only while its field
 * holds text. onClick handles every button. The login button disables itself, checks both fields
 * and passes them to loginVerify, which posts them and stores the result under login_status. The
 * bankFinanceFragment extra, read once in onCreate, decides whether leaving this screen reopens
 * MainActivity with isBank set.
 */
package com.draretia.circle;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.common.LoginHelper;
import com.draretia.circle.entity.LoginResponse;
import com.draretia.circle.page.mine.RetriPwdActivity;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.GsonUtil;
import com.draretia.circle.util.LoginGetData;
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
import com.draretia.circle.common.NetConstant;

/**
 * 
 * @ClassName: LoginActivity
 * @Description:登录
 * 
 */
public class LoginActivity extends BaseActivity implements View.OnFocusChangeListener {
	@ViewInject(R.id.clearAccount)
	private TextView clearAccount;
	@ViewInject(R.id.clearPwd)
	private TextView clearPwd;
	@ViewInject(R.id.accountEdt)
	private EditText accountEdt;
	@ViewInject(R.id.pwdEdt)
	private EditText pwdEdt;
	@ViewInject(R.id.iv_eye)
	private ImageView iv_eye;
	@ViewInject(R.id.no_data_view)
	private RelativeLayout mNodataView;
	@ViewInject(R.id.login_btn)
	private TextView login_btn;
	/**
	 * Changed only by the eye button, and must stay in step with pwdEdt's input type and the eye
	 * icon.
	 */
	private boolean isPwdVisible;// 密码默认为隐藏
	/**
	 * True when the launching intent carried bankFinanceFragment; then both the back view and the
	 * hardware back key reopen MainActivity with isBank.
	 */
	private boolean bankFinanceFragmentFlag;

	@SuppressLint("InlinedApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Injection must follow setContentView, because it looks up the @ViewInject ids in the
        // inflated layout; until then every injected field is null.
        ViewUtils.inject(this);
        bankFinanceFragmentFlag = getIntent().getBooleanExtra("bankFinanceFragment", false);
        // Holds the name stored by an earlier successful loginVerify; an empty default leaves
        // focus on the account field.
        String username = MyApp.sp.getString("username", "");
        accountEdt.setText(username);
        // 如果账号已存入sp，则直接设焦点为密码
        if (!TextUtils.isEmpty(username)) {
            accountEdt.clearFocus();
            pwdEdt.requestFocus();
        }
        // Both kinds of listener are added after the prefill and the focus move above, so neither
        // of those events reaches them; the clear buttons keep their layout visibility until the
        // user types or moves focus.
        accountEdt.setOnFocusChangeListener(this);
        pwdEdt.setOnFocusChangeListener(this);

        // 账号和密码添加监听,当其有数值，清楚按钮显示
        accountEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checked on every edit, so deleting the last character hides the button again.
                if (!TextUtils.isEmpty(s)) {
                    clearAccount.setVisibility(View.VISIBLE);
                } else
                    clearAccount.setVisibility(View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        pwdEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s)) {
                    clearPwd.setVisibility(View.VISIBLE);
                } else
                    clearPwd.setVisibility(View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
	}

	// 输入框获取焦点的处理
	public void onFocusChange(View v, boolean hasFocus) {
		// A clear button shows only when its field has focus and is not empty, so losing focus
		// hides it even if text remains.
		switch (v.getId()) {
		case R.id.accountEdt:
			if (!TextUtils.isEmpty(accountEdt.getText()) && hasFocus) {
				clearAccount.setVisibility(View.VISIBLE);
			} else {
				clearAccount.setVisibility(View.GONE);
			}
			break;

		case R.id.pwdEdt:
			if (!TextUtils.isEmpty(pwdEdt.getText()) && hasFocus) {
				clearPwd.setVisibility(View.VISIBLE);
			} else {
				clearPwd.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * xUtils binds these ids to this method during ViewUtils.inject in onCreate.
	 */
	@OnClick({ R.id.back, R.id.register, R.id.login_btn, R.id.clearAccount, R.id.clearPwd, R.id.forgetPwd, R.id.iv_eye })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			if (bankFinanceFragmentFlag) {
				Intent intent = new Intent(activity, MainActivity.class);
				intent.putExtra("isBank", true);
				startActivity(intent);
				finish();
			} else {
				this.finish();
			}
			break;
		// 清除按钮
		case R.id.clearAccount:
			// Clearing the account also empties the password; clearPwd empties only the password.
			accountEdt.setText("");
			pwdEdt.setText("");
			break;
		case R.id.clearPwd:
			pwdEdt.setText("");
			break;
		// 注册
		case R.id.register:
			this.startActivity(new Intent(activity, RegisterActivity.class));
			break;
		// 眼睛点击更改输入框状态
		case R.id.iv_eye:
			if (isPwdVisible) {
				isPwdVisible = false;
				iv_eye.setImageResource(R.drawable.login_hidden);
				// Hidden mode sets the text class with the password variation; after either mode
				// change the cursor is put back at the end of the text.
				pwdEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                pwdEdt.setSelection(pwdEdt.getText().length());
			} else {
				isPwdVisible = true;
				iv_eye.setImageResource(R.drawable.login_show);
				pwdEdt.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                pwdEdt.setSelection(pwdEdt.getText().length());

			}
			break;
		// 登录
		case R.id.login_btn:
			// Disabled first so a second tap cannot send a second request; every early exit here
			// and every error path in loginVerify enable it again, while success leaves it
			// disabled.
			login_btn.setEnabled(false);
			// Both values are trimmed, so input made only of spaces counts as empty and " abc " is
			// sent as "abc".
			String username = accountEdt.getText().toString().trim();
			String password = pwdEdt.getText().toString().trim();

			if (TextUtils.isEmpty(username)) {
				login_btn.setEnabled(true);
				CommonUtils.showToast(this, "请输入账号");
				break;
			} else if (TextUtils.isEmpty(password)) {
				login_btn.setEnabled(true);
				CommonUtils.showToast(activity, "请输入密码");
				break;
			} else {
				// Busy overlay; both callbacks in loginVerify hide it again.
				mNodataView.setVisibility(View.VISIBLE);
				loginVerify(username, password);
			}

			break;
		case R.id.forgetPwd:
			this.startActivity(new Intent(activity, RetriPwdActivity.class));
			break;
		}
	}

	/**
	 * 登录接口
	 * 
	 * @param username
	 * @param password
	 */
	private void loginVerify(final String username, final String password) {
		// Posts the form through the shared xUtils client; the callbacks run later, so this method
		// returns before the result is known.
		String location = NetConstant.URL_LOGIN;
		// Kept for the callback; all writes to it are saved together in the finally block.
		final SharedPreferences.Editor editor = MyApp.editor;

		RequestParams params = new RequestParams("utf-8");
		params.addBodyParameter("username", username);
		params.addBodyParameter("password", password);
		params.addBodyParameter("returnUrl", "mobile");
		params.addBodyParameter("platform", "1");

		HttpUtils client = XutilsHttpClient.getInstance(activity);
		client.send(HttpRequest.HttpMethod.POST, location, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				login_btn.setEnabled(true);
				mNodataView.setVisibility(View.GONE);
				// checkNetwork is the inherited message, shown both for transport failures and for
				// replies that cannot be parsed.
				CommonUtils.showToast(activity, checkNetwork);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				mNodataView.setVisibility(View.GONE);
				try {
					LoginResponse response = GsonUtil.jsonToBean(responseInfo.result, LoginResponse.class);
					// A null login field throws here and is handled by the catch; a value other
					// than success or failure only reaches the commit.
					if (response.getLogin().equalsIgnoreCase("success")) {// 登陆成功
						// On success the name, the password and login_status=true are stored, the
						// button stays disabled, and LoginHelper.getUserInfo gets the
						// modifyPWDFlag for what follows.
						editor.putString("username", username);
						editor.putString("password", password);
						editor.putBoolean("login_status", true);

						LoginGetData.getAccountBaseInfo(activity);// 登陆成功后获取账户基本信息

						LoginHelper.getUserInfo(activity, response.getModifyPWDFlag());
					} else if (response.getLogin().equalsIgnoreCase("failure")) {// 登录失败
						login_btn.setEnabled(true);
						editor.putBoolean("login_status", false);
						CommonUtils.showToast(activity, response.getError());
					}
				} catch (Exception e) { // 服务器返回的结果异常
					login_btn.setEnabled(true);
					editor.putBoolean("login_status", false);
					CommonUtils.showToast(activity, checkNetwork);
				} finally {
					// Runs on every path, so success, failure and parse errors are all saved with
					// commit, which writes synchronously.
					editor.commit();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held key acts; unlike the back view, this path starts
		// MainActivity even without the flag.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (bankFinanceFragmentFlag) {
				Intent intent = new Intent(activity, MainActivity.class);
				intent.putExtra("isBank", true);
				startActivity(intent);
				finish();
			} else {
				startActivity(new Intent(activity, MainActivity.class));
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
