/*
 * Lets the user write a feedback note of at most 150 characters and post it to the server. The
 * draft lives in the application object: onPause saves it, and onCreate and onRestart put it back
 * with the cursor at the end. A text watcher trims anything typed past the limit. Submitting
 * disables the button until the request settles, and a "-1" response code runs a background
 * re-login and then repeats the whole submission.
 */
package com.draretia.circle.page.mine;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.base.MyApp;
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

public class MyAdviseActvity extends BaseActivity {

	@ViewInject(R.id.btn_submitReply)
	private TextView btn_submitReply;
	@ViewInject(R.id.et_opinion)
	private EditText et_opinion;
	/**
	 * Selection bounds captured in afterTextChanged just before an over-long edit is cut back;
	 * nothing else reads them.
	 */
	private int editStart;
	private int editEnd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_advise);
		ViewUtils.inject(this);

		// Restores the draft saved by onPause, so text typed on an earlier visit reappears.
		String text = MyApp.getInstance().getLetMeSayText();
		if (!TextUtils.isEmpty(text)) {
			et_opinion.setText(text);
			et_opinion.setSelection(text.length());  
		}

		// One character above the limit gets through so the watcher can warn about it
		et_opinion
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						151) });

		et_opinion.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				/*获取光标设置前的位置*/
				editStart = et_opinion.getSelectionStart();
				editEnd = et_opinion.getSelectionEnd();

				if (et_opinion.getText().length() > 150) {
					CommonUtils.showToast(activity, "限150字以内");

					// Removes the character just before the cursor along with any selected range.
					// For example, typing a 151st character with the cursor at the end gives
					// delete(150, 151), which leaves 150 characters.
					s.delete(editStart - 1, editEnd);
					int tempSelection = editStart;
					// Calling setText from inside afterTextChanged runs the watcher again. The
					// text is now within the limit, so that nested call skips this branch. The
					// cursor is then moved back, because setText resets it.
					et_opinion.setText(s);
					et_opinion.setSelection(tempSelection);
				}
			}
		});

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		String text = MyApp.getInstance().getLetMeSayText();
		if (!TextUtils.isEmpty(text)) {
			et_opinion.setText(text);
			et_opinion.setSelection(text.length());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause and read back in onRestart and onCreate. A successful submit blanks
		// the field before finishing, so the next visit starts empty.
		MyApp.getInstance().setLetMeSayText(et_opinion.getText().toString());
	}

	@OnClick({ R.id.btn_submitReply, R.id.back })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submitReply:
			// Blocks duplicate posts while a request is pending. Every outcome except success
			// enables the button again, and success closes the screen.
			btn_submitReply.setEnabled(false);
			submitAdvise();
			break;
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}

	private void submitAdvise() {
		String opinion = et_opinion.getText().toString();
		if (TextUtils.isEmpty(opinion)) {
			CommonUtils.showToast(this, "请填写意见反馈");
			btn_submitReply.setEnabled(true);
		} else if (opinion.length() > 150) {
			CommonUtils.showToast(this, "请填写少于150字的回复");
			btn_submitReply.setEnabled(true);
		} else {
			RequestParams params = new RequestParams();
			params.addBodyParameter("content", opinion);

			String url = NetConstant.SUBMIT_USER_OPINION;
			HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
			httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException exception,
								String msg) {
							CommonUtils.showToast(activity, checkNetwork);
							btn_submitReply.setEnabled(true);
						}

						@Override
						public void onSuccess(ResponseInfo<String> result) {
							try {
								JSONObject jb = new JSONObject(result.result);
								String respCode = jb.getString("respCode");
								String respMsg = jb.getString("respMsg");
								if ("1".equals(respCode)) {
									CommonUtils.showToast(activity, "提交成功");
									et_opinion.setText("");
									finish();
								} else if ("-1".equals(respCode)) {
									// A "-1" code makes a background re-login. On "success",
									// submitAdvise runs again and rereads the field; any other
									// status just frees the button.
									DownloadUtils.secretLogin(activity,
											new DownloadUtils.OnSecretSuccess() {

												@Override
												public void secretSuccess(
														String status) {
													if ("success"
															.equals(status)) {
														submitAdvise();
													} else {
														btn_submitReply.setEnabled(true);
													}
												}
											});
								} else {
									btn_submitReply.setEnabled(true);
									CommonUtils.showToast(activity, respMsg);
								}
							} catch (Exception e) {
								btn_submitReply.setEnabled(true);
								CommonUtils.showToast(activity, checkNetwork);
							}
						}
					});
		}
	}

}
