/*
 * Shows the user's available wallet balance and sends each button tap to a matching screen or
 * request. onCreate binds an adapter to an empty string list and starts getMyWallet, whose reply
 * fills tv_balance and the shared wallet field. The collect-money, transaction-record and
 * identification buttons each call isAuthen, whose server status picks the screen to open. The
 * online-bank button creates pd before calling getAccount, whose callback dismisses it. Whenever a
 * request returns respCode "-1", DownloadUtils.secretLogin runs and the same request is sent again
 * after it reports "success".
 */
package com.draretia.circle.page.mine.myaccount;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.DoSecret;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.AccountInfo;
import com.draretia.circle.entity.BankAccount;
import com.draretia.circle.entity.MyWallet;
import com.draretia.circle.entity.ResponseData;
import com.draretia.circle.entity.ZhifuEntity;
import com.draretia.circle.page.ebank.OpenAccountActivity;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.DownloadUtils;
import com.draretia.circle.util.GsonUtil;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

public class MyAccountActivity extends BaseActivity {


	@ViewInject(R.id.lv)
	private ListView lv;
	@ViewInject(R.id.tv_balance)
	private TextView tv_balance;
	
	private CommonAdapter<String> adapter;
	private List<String> list;
	/**
	 * Null until getMyWallet's reply has code "1"; the detail screen reads its id only when it is
	 * set.
	 */
	private MyWallet wallet;
	/**
	 * Created in onClick just before getAccount and dismissed in getAccount's callback, so
	 * getAccount needs pd set first.
	 */
	private ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_account);
		ViewUtils.inject(this);
		
		list = new ArrayList<String>();
		adapter = new CommonAdapter<String>(this, list, R.layout.item_layout) {
			@Override
			public void convert(ViewHolder helper, String item) {
				helper.setText(R.id.text, item);
			}
		};
		lv.setAdapter(adapter);
	
		// Asynchronous: the balance text only changes when the reply arrives.
		getMyWallet();
	}
	
	@OnClick({R.id.back, R.id.btn_myEbank, R.id.btn_identification, R.id.btn_transRecord, R.id.btn_collectMoney, R.id.btn_co, R.id.btn_detail, R.id.btn_POSManage, R.id.btn_CardManage, R.id.btn_CardRecord, R.id.tv_checkDetail})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.tv_checkDetail:
			Intent intent = new Intent(this, CheckDetailActivity.class);
			// If the balance request has not succeeded yet, the detail screen starts without a
			// walletId extra.
			if (wallet != null) {
				intent.putExtra("walletId", wallet.getId());
			}
			startActivity(intent);
			break;
		case R.id.btn_collectMoney:
			// An empty tag matches neither named tag in isAuthen, so status 2 falls through to
			// CollectMoneyActivity.
			isAuthen("");
			break;
		case R.id.btn_transRecord:
			isAuthen("transRecored");
			break;
		case R.id.btn_identification:
			isAuthen("renzheng");
			break;
		case R.id.btn_myEbank:
			// Touching outside does not dismiss the dialog, so it stays up until getAccount's
			// callback closes it.
			pd = ProgressDialog.show(this, "", "正在加载……");
			pd.setCanceledOnTouchOutside(false);
			getAccount();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The text tag only matters when status is 2; statuses 1 and 3 open their screens whatever it
	 * is, and other statuses open nothing.
	 */
	private void isAuthen(String text) {
		String url = NetConstant.IS_AUTHEN;
		RequestParams params = new RequestParams();
		params.addBodyParameter("version", "0");
		HttpUtils httpUtils = XutilsHttpClient.getInstance(activity);
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String msg) {
				CommonUtils.showToast(activity, "请检查网络或联系客服");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					ResponseData<ZhifuEntity> rd = ResponseData.fromJson(responseInfo.result, ZhifuEntity.class);
					ZhifuEntity entity = rd.getDataResult();
					AccountInfo info = entity == null ? null : entity.getAccountInfo();
					if ("1".equals(rd.getRespCode())) {
						int status = entity.getStatus();
						int editStatus = entity.getEditStatus();
						String authInfo = entity.getAuthInfo();
						
						// For example, status 2 with text "transRecored" opens
						// TransRecordActivity, while "renzheng" opens TenantAuthenActivity with
						// the account info.
						if (status == 2) {
							if (text.equals("renzheng")) {
								Intent intent = new Intent(activity, TenantAuthenActivity.class);
								intent.putExtra("accountInfo", info);
								intent.putExtra("editStatus", editStatus);
								startActivity(intent);
							} else if (text.equals("transRecored")){
								startActivity(new Intent(activity, TransRecordActivity.class));
							} else {
								startActivity(new Intent(activity, CollectMoneyActivity.class));
							}
						} else if (status == 1) {
							Intent intent = new Intent(activity, TenantAuthenActivity.class);
							intent.putExtra("accountInfo", info);
							intent.putExtra("editStatus", editStatus);
							startActivity(intent);
						} else if (status == 3) {
							Intent intent = new Intent(activity, AuthenFailActivity.class);
							intent.putExtra("accountInfo", info);
							intent.putExtra("editStatus", editStatus);
							intent.putExtra("authInfo", authInfo);
							startActivity(intent);
						}
					} else if ("-1".equals(rd.getRespCode())){
						DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
							@Override
							public void secretSuccess(String status) {
								if ("success".equals(status)) {
									isAuthen(text);
								}
							}
						});
					} else {
						CommonUtils.showToast(activity, rd.getRespMsg());
					}
				} catch (Exception e) {
					CommonUtils.showToast(activity, "请检查网络或联系客服");
				}
			}
		});
	}
	
	/**
	 * Status "1" opens OpenAccountActivity with flag "0" and status "2" opens it with flag "1";
	 * any other status only closes the dialog.
	 */
	private void getAccount() {
		DoSecret doSecret = new DoSecret(this);
		doSecret.setOnSuccess(new DoSecret.OnSuccess() {
			@Override
			public void doSth(BankAccount bankAccount) {
				// Dismissed first so the dialog closes on every outcome, including a null account.
				pd.dismiss();
				if (bankAccount == null) {
					CommonUtils.showToast(activity, getString(R.string.fail_conn));
				} else if ("1".equals(bankAccount.getStatus())) {
					Intent intent = new Intent(activity, OpenAccountActivity.class);
					intent.putExtra("flag", "0");
					startActivity(intent);
				} else if ("2".equals(bankAccount.getStatus())) {
					Intent intent = new Intent(activity, OpenAccountActivity.class);
					intent.putExtra("flag", "1");
					startActivity(intent);
				}
			}
		});
		// Sent after the callback is registered so the reply has a handler.
		doSecret.doPost();
	}
	
	private void getMyWallet() {
		String url = NetConstant.WALLET_INFO;
		RequestParams params = new RequestParams();
		params.addBodyParameter("version", "0");
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException exception, String msg) {
				CommonUtils.showToast(activity, checkNetwork);
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// An empty body leaves the balance text unchanged.
				if (!TextUtils.isEmpty(responseInfo.result)) {
					try {
						JSONObject jb = new JSONObject(responseInfo.result);
						// getString throws if respCode is absent; the catch below only logs it.
						String respCode = jb.getString("respCode");
						if ("1".equals(respCode)) {
							String json = jb.getJSONObject("dataResult").toString();
							wallet = GsonUtil.jsonToBean(json, MyWallet.class);
							
							String text = "可用余额：" + "\u00a5" + wallet.getAvailableBalance();
							tv_balance.setText(text);
						} else if ("-1".equals(respCode)) {
							DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
								@Override
								public void secretSuccess(String status) {
									if ("success".equals(status)) {
										getMyWallet();
									}
								}
							});
						} else if ("0".equals(respCode)) {
							// Code "0" shows a zero balance and leaves wallet as it was.
							tv_balance.setText("可用余额：" + "\u00a50.0");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
}
