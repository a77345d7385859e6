/*
 * Collects a merchant's identity details, sends an SMS verification code, checks that code with
 * the server, and then passes the entered values to TenantAuthenPicActivity. The form is prefilled
 * from an AccountInfo extra or, when there is none, from the cached User. The area spinner drives
 * the store spinner: getStoreData loads the areas, and each area selection swaps in that area's
 * stores. Every server call treats respCode "1" as success and "-1" as a cue to run
 * DownloadUtils.secretLogin and retry the same call. When editStatus is 2 the form is read-only
 * and the next button skips validation.
 */
package com.draretia.circle.page.mine.myaccount;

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
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.AccountInfo;
import com.draretia.circle.entity.ResponseList;
import com.draretia.circle.entity.StoreDetail;
import com.draretia.circle.entity.StoreMall;
import com.draretia.circle.entity.User;
import com.draretia.circle.page.mine.CacheHelper;
import com.draretia.circle.util.AllCapTransformationMethod;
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
import com.lidroid.xutils.view.annotation.event.OnItemSelected;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

public class TenantAuthenActivity extends BaseActivity {

	/**
	 * Set to the newest instance in onCreate and used as the Context in callbacks;
	 * TenantAuthenFinishActivity calls finish on it to close the whole flow.
	 */
	public static BaseActivity activity;
	@ViewInject(R.id.et_tenantName)
	private EditText et_tenantName;
	@ViewInject(R.id.et_realName)
	private EditText et_realName;
	@ViewInject(R.id.et_ID)
	private EditText et_ID;
	@ViewInject(R.id.area_spinner)
	private Spinner areaSpinner;
	@ViewInject(R.id.store_spinner)
	private Spinner storeSpinner;
	@ViewInject(R.id.et_address)
	private EditText et_address;
	@ViewInject(R.id.et_phone)
	private EditText et_phone;
	@ViewInject(R.id.et_identifyCode)
	private EditText et_identifyCode;
	@ViewInject(R.id.tv_getcode)
	private TextView tv_getcode;
	/**
	 * The adapters keep references to malllist and storeTextlist, so both lists must be changed in
	 * place with clear/addAll, never reassigned.
	 */
	private CommonAdapter<StoreMall> mallAdapter;
	private CommonAdapter<StoreDetail> storeAdapter;
	private List<StoreMall> malllist;
	private List<StoreDetail> storeTextlist;
	/**
	 * Cursor bounds saved in afterTextChanged so the ID watcher can cut the over-length character
	 * and restore the caret.
	 */
	private int editStart;
	private int editEnd;
	@ViewInject(R.id.cb_alreadyRead)
	private CheckBox cb_alreadyRead;
	@ViewInject(R.id.tv_toRead)
	private TextView tv_toRead;
	private AccountInfo info;
	@ViewInject(R.id.readLayout)
	private RelativeLayout readLayout;
	/**
	 * Read from the intent with a default of 1; only the value 2 is tested, and it switches the
	 * screen to view-only.
	 */
	private int editStatus;

	/**
	 * Replaces the store list with the stores of the chosen area, so the store spinner only offers
	 * stores inside that area.
	 */
	@OnItemSelected({ R.id.area_spinner })
	public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		switch (arg0.getId()) {
		case R.id.area_spinner:
			storeTextlist.clear();
			storeTextlist.addAll(malllist.get(position).getStores());
			storeAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tenant_authen);
		ViewUtils.inject(this);
		activity = this;
		// Null when a new authentication is started; non-null values drive the prefill here and
		// the area/store reselection in getStoreData.
		info = (AccountInfo) getIntent().getSerializableExtra("accountInfo");
		editStatus = getIntent().getIntExtra("editStatus", 1);
		et_ID.setTransformationMethod(new AllCapTransformationMethod());
		// On displays at most 480 pixels wide, the inputs get a 5-pixel left padding in place of
		// the layout's padding.
		if (this.getWindowManager().getDefaultDisplay().getWidth() <= 480) {
			et_address.setPadding(5, 0, 0, 0);
			et_ID.setPadding(5, 0, 0, 0);
			et_identifyCode.setPadding(5, 0, 0, 0);
			et_phone.setPadding(5, 0, 0, 0);
			et_realName.setPadding(5, 0, 0, 0);
			et_tenantName.setPadding(5, 0, 0, 0);
		}
		initView();
		// malllist and mallAdapter must exist before getStoreData, because its success callback
		// appends to them. storeTextlist is created after the request is sent; the xUtils callback
		// runs on the main thread only after onCreate returns.
		malllist = new ArrayList<StoreMall>();

		mallAdapter = new CommonAdapter<StoreMall>(this, malllist,
				R.layout.spinner_item1) {

			@Override
			public void convert(ViewHolder helper, StoreMall item) {
				helper.setText(R.id.text_item1, item.getAreaName());
			}
		};
		areaSpinner.setAdapter(mallAdapter);
		getStoreData();
		storeTextlist = new ArrayList<StoreDetail>();
		storeAdapter = new CommonAdapter<StoreDetail>(this, storeTextlist,
				R.layout.spinner_item1) {

			@Override
			public void convert(ViewHolder helper, StoreDetail item) {
				helper.setText(R.id.text_item1, item.getStoreName());
			}
		};
		storeSpinner.setAdapter(storeAdapter);
		// View-only mode hides the agreement row, the code row, the get-code button and its
		// separator, and disables every input except the code field.
		if (editStatus == 2) {
			readLayout.setVisibility(View.GONE);
			this.findViewById(R.id.layout8).setVisibility(View.GONE);
			this.findViewById(R.id.tv_getcode).setVisibility(View.GONE);
			this.findViewById(R.id.fenge8).setVisibility(View.GONE);
			et_tenantName.setEnabled(false);
			et_realName.setEnabled(false);
			et_ID.setEnabled(false);
			areaSpinner.setEnabled(false);
			storeSpinner.setEnabled(false);
			et_address.setEnabled(false);
			et_phone.setEnabled(false);
		}
		User user = CacheHelper.getInstance().getUser();
		// AccountInfo has priority; the cached User is used only when no AccountInfo was passed.
		// The selection calls put the caret at the end of the merchant name.
		if (info != null) {
			et_tenantName.setText(info.getMerchantName());
			et_tenantName.setSelection(info.getMerchantName().length());
			et_realName.setText(info.getLegalPerson());
			et_ID.setText(info.getIdCard());
			if (!TextUtils.isEmpty(info.getMobile())) {
				et_phone.setText(info.getMobile());
			}
			et_address.setText(info.getAddress());
		} else if (info == null && user != null) {
			et_tenantName.setText(user.getMerchant_name());
			et_tenantName.setSelection(et_tenantName.getText().length());
			et_realName.setText(user.getRealname());
			if (!TextUtils.isEmpty(user.getIdCard2())) {
				et_ID.setText(user.getIdCard2());
			}
			et_address.setText(user.getRegistered_addr());
			et_phone.setText(user.getPhone2());
		}
		// Passes the character range 5 to 11 and a colour for the notice title inside the brackets
		// of the label.
		tv_toRead.setText(CommonUtils.change("我已阅读《账户服务通知》", 5, 11, "#39C6B5"));
	}

	private void initView() {
		// The filter lets a 19th character in, so the watcher below can see it, warn, and remove
		// it. The effective limit is therefore 18.
		et_ID.setFilters(new InputFilter[] { new InputFilter.LengthFilter(19) });
		et_ID.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Example: 18 characters typed, one more added at the end gives a cursor at 19, so
				// delete(18, 19) removes exactly the new character.
				editStart = et_ID.getSelectionStart();
				editEnd = et_ID.getSelectionEnd();
				if (et_ID.getText().length() > 18) {
					CommonUtils.showToast(activity, "限18位以内");
					s.delete(editStart - 1, editEnd);
					int tempSelection = editStart;
					et_ID.setText(s);
					et_ID.setSelection(tempSelection);
				}
			}
		});

	}

	/**
	 * In view-only mode the next button forwards the existing AccountInfo without validation or a
	 * code check.
	 */
	@OnClick({ R.id.back, R.id.tv_getcode, R.id.tv_nextStep, R.id.tv_toRead })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_getcode:
			getIdentifyCode();
			break;
		case R.id.tv_nextStep:
			if (editStatus == 2) {
				Intent intent = new Intent(activity,
						TenantAuthenPicActivity.class);
				intent.putExtra("accountInfo", info);
				intent.putExtra("editStatus", editStatus);
				startActivity(intent);
			} else {
				nextStep();
			}
			break;
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * The mobile must be 11 digits, starting with 1 followed by 3 to 9: 13912345678 passes,
	 * 12912345678 fails. The button stays disabled while the request runs. It is enabled again on
	 * network failure, on an unknown respCode, on a parse error, or on a failed re-login.
	 */
	private void getIdentifyCode() {
		String mobile = et_phone.getText().toString();
		if (TextUtils.isEmpty(mobile)) {
			CommonUtils.showToast(this, "请输入电话号码");
		} else if (!mobile.matches("^[1][3-9][0-9]{9}$")) {
			CommonUtils.showToast(this, "手机号码无效");
		} else {
			tv_getcode.setEnabled(false);
			RequestParams params = new RequestParams();
			params.addBodyParameter("mobile", mobile);
			params.addBodyParameter("version", "0");
			String url = NetConstant.GET_SHIMIN_CODE;
			HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
			httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException arg0, String arg1) {
							CommonUtils.showToast(activity, "获取验证码失败");
							tv_getcode.setEnabled(true);
						}

						@Override
						public void onSuccess(ResponseInfo<String> arg0) {
							try {
								JSONObject jb = new JSONObject(arg0.result);
								String respCode = jb.getString("respCode");
								String respMsg = jb.getString("respMsg");
								// respMsg is shown for every parsed reply, success or not.
								CommonUtils.showToast(activity, respMsg);
								if ("1".equals(respCode)) {
									afterSuccess();
								} else if (("-1").equals(respCode)) {
									// After a successful re-login the whole method runs again, so
									// it re-reads and re-checks the phone field.
									DownloadUtils.secretLogin(activity,
											new DownloadUtils.OnSecretSuccess() {

												@Override
												public void secretSuccess(
														String loginStatus) {
													if ("success"
															.equals(loginStatus)) {
														getIdentifyCode();
													} else {
														tv_getcode.setEnabled(true);
													}
												}
											});
								} else {
									tv_getcode.setEnabled(true);
								}
							} catch (Exception e) {
								tv_getcode.setEnabled(true);
							}
						}
					});
		}
	}

	/**
	 * Starts the countdown only while the button shows its default label, so a running countdown
	 * is not started a second time. A background thread posts 120 down to 1 at one-second steps,
	 * then -1 after the last sleep. The handler applies these on the main thread, which gives
	 * roughly 120 seconds before the button is usable again.
	 */
	private void afterSuccess() {
		String text = tv_getcode.getText().toString();
		if (getString(R.string.get_verifyCode).equals(text)) {
			tv_getcode.setEnabled(false);
			tv_getcode.setTextColor(Color.parseColor("#8F8F8F"));
			tv_getcode.setBackgroundResource(R.drawable.bg_cancel_get_code_grey);
			new Thread(new Runnable() {

				@Override
				public void run() {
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

	/**
	 * Checks run in a fixed order, and only the first failure is shown as a toast. The ID must be
	 * 17 digits plus a digit or X/x, or 15 digits. The intent is built first but started only
	 * after the server accepts the code.
	 */
	private void nextStep() {
		String mobile = et_phone.getText().toString();
		String code = et_identifyCode.getText().toString();
		String merchantName = et_tenantName.getText().toString();
		String legalPerson = et_realName.getText().toString();
		String idCard = et_ID.getText().toString();
		StoreMall area = (StoreMall) areaSpinner.getSelectedItem();
		StoreDetail store = (StoreDetail) storeSpinner.getSelectedItem();
		String address = et_address.getText().toString();
		if (TextUtils.isEmpty(merchantName)) {
			CommonUtils.showToast(activity, "请输入商家名称");
		} else if (TextUtils.isEmpty(legalPerson)) {
			CommonUtils.showToast(activity, "请输入姓名");
		} else if (TextUtils.isEmpty(idCard)) {
			CommonUtils.showToast(this, "请输入身份证号");
		} else if (!idCard.matches("(^\\d{17}(\\d|X|x)$)|(^\\d{15}$)")) {
			CommonUtils.showToast(this, "身份证号格式不正确");
		} else if (TextUtils.isEmpty(mobile)) {
			CommonUtils.showToast(this, "请输入电话号码");
		} else if (!mobile.matches("^[1][3-9][0-9]{9}$")) {
			CommonUtils.showToast(this, "手机号码无效");
		} else if (TextUtils.isEmpty(code)) {
			CommonUtils.showToast(this, "请输入验证码");
		} else if (!cb_alreadyRead.isChecked()) {
			CommonUtils.showToast(this, "请阅读《账户服务通知》");
		} else {
			final Intent intent = new Intent(activity,
					TenantAuthenPicActivity.class);
			intent.putExtra("merchantName", merchantName);
			intent.putExtra("legalPerson", legalPerson);
			// The ID is upper-cased here, matching the all-caps display set in onCreate.
			intent.putExtra("idCard", idCard.toUpperCase());
			// The area and store may be null if the lists have not loaded yet. In that case their
			// extras are omitted.
			if (area != null) {
				intent.putExtra("areaId", area.getAreaId() + "");
			}
			if (store != null) {
				intent.putExtra("storeNum", store.getStoreNum());
			}
			intent.putExtra("address", address);
			intent.putExtra("mobile", mobile);
			intent.putExtra("accountInfo", info);
			intent.putExtra("editStatus", editStatus);
			String url = NetConstant.VALID_AUTH_RANDCODE;
			RequestParams params = new RequestParams();
			params.addBodyParameter("mobile", mobile);
			params.addBodyParameter("randCode", code);
			params.addBodyParameter("version", "0");
			HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
			httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException arg0, String arg1) {
							CommonUtils.showToast(activity, "请检查网络或联系客服");
						}

						@Override
						public void onSuccess(ResponseInfo<String> arg0) {
							try {
								JSONObject jb = new JSONObject(arg0.result);
								String respCode = jb.getString("respCode");
								String respMsg = jb.getString("respMsg");
								CommonUtils.showToast(activity, respMsg);
								if ("1".equals(respCode)) {
									startActivity(intent);
								} else if (("-1").equals(respCode)) {
									// After re-login nextStep runs again, re-reading all fields,
									// so edits made meanwhile are used. A failed re-login, network
									// failure, or any other respCode only produces a toast, and
									// the screen stays put.
									DownloadUtils.secretLogin(activity,
											new DownloadUtils.OnSecretSuccess() {

												@Override
												public void secretSuccess(
														String loginStatus) {
													if ("success"
															.equals(loginStatus)) {
														nextStep();
													}
												}
											});
								}
							} catch (Exception e) {

							}
						}
					});
		}
	}

	/**
	 * Loads the areas, each with its stores. Network failure and parse errors are ignored
	 * silently, which leaves both spinners empty.
	 */
	private void getStoreData() {
		String url = NetConstant.GET_STORE_MALL;
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				try {
					ResponseList<StoreMall> result = ResponseList.fromJson(
							arg0.result, StoreMall.class);
					String respCode = result.getRespCode();
					if ("1".equals(respCode)) {
						List<StoreMall> list = result.getDataResult();
						// Appends without clearing. The list is only filled here, once per
						// successful load.
						malllist.addAll(list);
						mallAdapter.notifyDataSetChanged();
						// For an existing account, this selects the first area whose id matches
						// and then the store whose storeNum matches. The store list is filled
						// right away so that index j is valid for setSelection.
						if (info != null) {
							for (int i = 0; i < malllist.size(); i++) {
								if (malllist.get(i).getAreaId() == info
										.getAreaId()) {
									{
										areaSpinner.setSelection(i);
										mallAdapter.notifyDataSetChanged();
										storeTextlist.addAll(malllist.get(i)
												.getStores());
										for (int j = 0; j < storeTextlist
												.size(); j++) {
											if (storeTextlist.get(j)
													.getStoreNum()
													.equals(info
															.getStoreNum())) {
												storeSpinner.setSelection(j);
												storeAdapter
														.notifyDataSetChanged();
											}
										}
										break;
									}
								}
							}
						}
					} else if (("-1").equals(respCode)) {
						// After a successful re-login the area request is sent again.
						DownloadUtils.secretLogin(activity,
								new DownloadUtils.OnSecretSuccess() {

									@Override
									public void secretSuccess(
											String loginStatus) {
										if ("success".equals(loginStatus)) {
											getStoreData();
										}
									}
								});
					}
				} catch (Exception e) {

				}
			}
		});
	}

	/**
	 * Created during construction on the main thread, so it uses the main looper and can touch the
	 * views. A what of -1 restores the green, enabled default button; any other value is shown as
	 * seconds left.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()

	{
		public void handleMessage(Message msg) {
			if (msg.what == -1) {
				tv_getcode.setEnabled(true);
				tv_getcode.setTextColor(Color.WHITE);
				tv_getcode.setText(getString(R.string.get_verifyCode));
				tv_getcode
						.setBackgroundResource(R.drawable.bg_cancel_get_code_green);
			} else {
				tv_getcode.setText(msg.what + "秒");
			}
		}
	};

}
