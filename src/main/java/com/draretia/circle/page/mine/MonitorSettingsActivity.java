/*
 * Form for adding a monitor to a store, or editing one, and sending it to the server. initView
 * reads the "currStore" extra and finishes when it is absent. If a "curr_monitor" extra is
 * present, it fills the fields and switches to edit mode. On save, the trimmed fields are checked
 * in order, and the first check that fails shows a toast. If every check passes, saveMonitor or
 * updateMonitor posts the values as form fields. A JSON reply whose "status" is "succeed" opens a
 * dialog, and any other reply shows nothing.
 */
package com.draretia.circle.page.mine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.entity.Monitor;
import com.draretia.circle.entity.Store;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.Validator;
import com.draretia.circle.util.XutilsHttpClient;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

public class MonitorSettingsActivity extends BaseActivity implements View.OnClickListener{

	@ViewInject(R.id.back)
	private TextView mBackBtn;
	@ViewInject(R.id.title)
	private TextView mTitle;
	@ViewInject(R.id.spinner)
	private Spinner mSpinner;
	@ViewInject(R.id.monitor_name)
	private EditText mMonitorName;
	@ViewInject(R.id.ip_address)
	private EditText mIpAddress;
	@ViewInject(R.id.port)
	private EditText mPort;
	@ViewInject(R.id.username)
	private EditText mUsername;
	@ViewInject(R.id.password) 
	private EditText mPassword;
	@ViewInject(R.id.cancel)
	private Button mCancelBtn;
	@ViewInject(R.id.save)
	private Button mSaveBtn;
	@ViewInject(R.id.store_name_tv)
	private TextView mStoreNameTv;
	@ViewInject(R.id.store_name_layout)
	private RelativeLayout mStoreLayout;
	/**
	 * Used for toasts, dialogs and the HTTP client; set at the start of initView.
	 */
	private Context mContext;
	/**
	 * Spinner labels in the same order as listStore, so a selected position indexes both lists.
	 */
	private List<String> list = new ArrayList<String>();
	/**
	 * Holds at most the one store from the Intent; null when there is no "currStore" extra.
	 */
	private List<Store> listStore;
	/**
	 * 0 adds a new monitor, 1 edits currMonitor; becomes 1 only when the "curr_monitor" extra is
	 * present.
	 */
	private int type = 0;
	private Monitor currMonitor;
	private Store currStore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pc_monitor_settings_activity);
		ViewUtils.inject(this);
		initView();
		setListener();
	}
	
	private void initView() {
		mContext = this;
		mTitle.setText("设置监控");
		mBackBtn.setVisibility(View.VISIBLE);
		// singletonList gives a fixed one-element list built from the extra.
		listStore = getIntent().hasExtra("currStore") ? Collections.singletonList((Store) getIntent().getSerializableExtra("currStore")) : null;
		if (listStore != null && listStore.size() != 0) {
			for (Store store : listStore) {
				list.add(store.store_name);
			}
		} else {
			CommonUtils.showToast(mContext, "对不起，您还没有商铺");
			// finish() only asks for the activity to close, so the rest of initView still runs.
			finish();
		}
		currMonitor = (Monitor) getIntent().getSerializableExtra("curr_monitor");
		// The presence of this extra is what selects edit mode and pre-fills the form.
		if (currMonitor != null) {
			type = 1;
			mMonitorName.setText(currMonitor.getMonitor_name());
			mIpAddress.setText(currMonitor.getMonitor_addr());
			mPort.setText(currMonitor.getPort());
			mPassword.setText(currMonitor.getPassword());
			mUsername.setText(currMonitor.getUsername());
		}
		currStore = (Store) getIntent().getSerializableExtra("currStore");
		// When a store comes from the Intent, its name is shown as text and the store selection
		// layout is hidden.
		if (currStore != null) {
			mStoreNameTv.setText(currStore.store_name);
			mStoreNameTv.setVisibility(View.VISIBLE);
			mStoreLayout.setVisibility(View.GONE);
		}
		ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		arrAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(arrAdapter);
	}
	
	private void setListener() {
		mBackBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);
		mSaveBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back and cancel both close the screen without sending anything.
		case R.id.back:
			finish();
			break;
		case R.id.cancel:
			finish();
			break;
		case R.id.save:
			String storeNum;
			// Uses currStore when set, otherwise the store at the spinner position; both come from
			// the same Intent extra.
			if (currStore != null) {
				storeNum = currStore.store_num;
			} else {
				storeNum = listStore.get(mSpinner.getSelectedItemPosition()).store_num;
			}
			String monitorName = mMonitorName.getText().toString().trim();
			String ipAddr = mIpAddress.getText().toString().trim();
			String port = mPort.getText().toString().trim();
			String username = mUsername.getText().toString().trim();
			String psw = mPassword.getText().toString().trim();			
			// Checks run in this order: name, IP present, IP format, username, password. Only the
			// first failure is shown, and port is not checked, so it may be empty.
			if (TextUtils.isEmpty(monitorName)) {
				CommonUtils.showToast(mContext, "位置必填");
			} else if (TextUtils.isEmpty(ipAddr)) {
				CommonUtils.showToast(mContext, "ip地址必填");
			} else if (!(Validator.validate("(2[5][0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\.(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\.(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\.(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})", ipAddr))) { 
				CommonUtils.showToast(mContext, "非法的ip地址，请重新输入");
			}else if (TextUtils.isEmpty(username)) {
				CommonUtils.showToast(mContext, "用户名必填");
			} else if (TextUtils.isEmpty(psw)) {
				CommonUtils.showToast(mContext, "密码必填");
			} else {
				// Edit mode sends currMonitor's id so the server changes that record instead of
				// adding one.
				if (type == 0) {
					saveMonitor(storeNum, monitorName, ipAddr, port, username ,psw);
				} else {
					String monitorId = currMonitor.getMonitor_id();
					updateMonitor(monitorId,storeNum, monitorName, ipAddr, port, username ,psw);
				}
			}
			break;
		}
	}
	
	/**
	 * Posts the fields as UTF-8 body parameters to NetConstant.SAVE_MONITOR through the client
	 * from XutilsHttpClient; the reply arrives in the callback.
	 */
	private void saveMonitor(String storeNum, String monitorName, String ipAddr,
			String port, String username, String psw) {
		HttpUtils httpUtils = XutilsHttpClient.getInstance(mContext);
		RequestParams params = new RequestParams("utf-8");
		params.addBodyParameter("store_num", storeNum);
		params.addBodyParameter("monitor_name", monitorName);
		params.addBodyParameter("monitor_addr", ipAddr);
		params.addBodyParameter("port", port);
		params.addBodyParameter("username", username);
		params.addBodyParameter("password", psw);
		httpUtils.send(HttpRequest.HttpMethod.POST, NetConstant.SAVE_MONITOR, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException e, String result) {
						// The toast appends the failure text returned by the request.
						CommonUtils.showToast(mContext,"请求出错，请检查网络或联系客服---" + result.toString());
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String jsonStr = responseInfo.result;
						System.out.println("saveMonitor---" + jsonStr);
						try {
							// Only "status" equal to "succeed" counts; an empty body or a missing
							// key, whose JSONException is caught, leaves the screen unchanged.
							if (!TextUtils.isEmpty(jsonStr)&&new JSONObject(jsonStr).getString("status").equals("succeed")) {
								onSucceed();								
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}
	
	/**
	 * Offers to clear the form for another entry or to close; setCanceledOnTouchOutside(false)
	 * keeps an outside tap from dismissing it without a choice.
	 */
	private void onSucceed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("保存成功,继续添加？")
				.setPositiveButton("继续添加", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								// Resets the spinner to the first store and empties every field;
								// type is unchanged, so the next save also adds.
								mSpinner.setSelection(0);
								mMonitorName.setText("");
								mIpAddress.setText("");
								mPort.setText("");
								mUsername.setText("");
								mPassword.setText("");
							}
						}).setNegativeButton("取消",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								finish();
							}
						});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * Same request as saveMonitor plus monitor_id, sent to NetConstant.MONITOR_UPDATE; on success
	 * a dialog whose only button closes the activity.
	 */
	private void updateMonitor(String monitor_id, String storeNum, String monitorName, String ipAddr,
			String port, String username, String psw) {
		HttpUtils httpUtils = XutilsHttpClient.getInstance(mContext);
		RequestParams params = new RequestParams("utf-8");
		params.addBodyParameter("monitor_id", monitor_id);
		params.addBodyParameter("store_num", storeNum);
		params.addBodyParameter("monitor_name", monitorName);
		params.addBodyParameter("monitor_addr", ipAddr);
		params.addBodyParameter("port", port);
		params.addBodyParameter("username", username);
		params.addBodyParameter("password", psw);
		httpUtils.send(HttpRequest.HttpMethod.POST, NetConstant.MONITOR_UPDATE, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException e, String result) {
						CommonUtils.showToast(mContext,"请求出错，请检查网络或联系客服---" + result.toString());
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String jsonStr = responseInfo.result;
						System.out.println("updateMonitor---" + jsonStr);
						try {
							if (!TextUtils.isEmpty(jsonStr)	&& new JSONObject(jsonStr).getString("status").equals("succeed")) {
								// Shows the result in a dialog that cannot be dismissed by an
								// outside tap, so closing goes through its button.
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setMessage("修改成功").setPositiveButton("确定", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int which) {
												finish();
											}
										});
								AlertDialog dialog = builder.create();
								dialog.setCanceledOnTouchOutside(false);
								dialog.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

}
