/*
 * Requests an encrypted account payload from the server and passes that one response to up to
 * three optional listeners. doPost posts fixed app fields plus any caller parameters. On success
 * the response becomes a BankAccount for OnSuccess, is reused to query account-opening status for
 * Account, and is forwarded to fetch a sign time for SignInfo. Listeners must be set before
 * doPost, because the callbacks read these fields only when the response arrives. Every failure
 * path still calls OnSuccess with null, and the failure paths dismiss the progress dialog when one
 * was given.
 */
package com.draretia.circle.common;

import android.app.ProgressDialog;
import android.content.Context;

import com.draretia.circle.entity.AccountQuery;
import com.draretia.circle.entity.BankAccount;
import com.draretia.circle.entity.SignEntity;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.GsonUtil;
import com.draretia.circle.util.SPUtils;
import com.draretia.circle.util.XutilsHttpClient;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class DoSecret {

	private Context context;
	/**
	 * Optional extra body fields; when this is null or empty, only appKey and deviceId are sent.
	 */
	private Map<String, String> parameters;
	/**
	 * Only the two-argument constructor sets this, so every dismissal first checks it for null.
	 */
	private ProgressDialog pd = null;
	private OnSuccess onSuccess;
	private Account account;
	private SignInfo signInfo;

	public DoSecret(Context context, ProgressDialog pd) {
		this.context = context;
		this.pd = pd;
	}

	public DoSecret(Context context) {
		this.context = context;
	}

	public DoSecret(Context context, Map<String, String> parameters) {
		this.context = context;
		this.parameters = parameters;
	}

	public void doPost() {
		RequestParams rp = new RequestParams();
		rp.addBodyParameter("appKey",
				"10000");
		rp.addBodyParameter("deviceId", CommonUtils.getDeviceId(context));
		// Caller parameters are added after the fixed fields, in the map's own iteration order.
		if (parameters != null && parameters.size() > 0) {
			Set<String> keys = parameters.keySet();
			for (Iterator<String> it = keys.iterator(); it.hasNext();) {
				String key = it.next();
				rp.addBodyParameter(key, parameters.get(key));
			}
		}
		HttpUtils httpUtils = XutilsHttpClient.getInstance(context);
		httpUtils.send(HttpMethod.POST, 
				NetConstant.GET_SECRET_STRING, rp, 
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String message) {
						if (pd != null) {
							pd.dismiss();
						}
						// OnSuccess is still called here, with null, so callers can treat null as
						// failure whether the transport failed or the server refused.
						if (onSuccess != null) {
							onSuccess.doSth(null);
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String dataString = responseInfo.result;
						try {
							JSONObject jb = new JSONObject(dataString);
							// Only respCode "1" produces a BankAccount; any other code, a missing
							// field or malformed JSON ends in doSth(null).
							if ("1".equals(jb.getString("respCode"))) {
								String json = jb.getJSONObject("dataResult").toString();
								BankAccount bankAccount = GsonUtil.jsonToBean(json, BankAccount.class);
								if (onSuccess != null) {
									onSuccess.doSth(bankAccount);
								}
							} else {
								if (onSuccess != null) {
									onSuccess.doSth(null);
								}
							}
						} catch (Exception e) {
							if (onSuccess != null) {
								onSuccess.doSth(null);
							}
						}
						
						// The response is parsed a second time so that the status query runs only
						// for respCode "1"; exceptions here are swallowed and never reach
						// OnSuccess.
						try {
							JSONObject jb = new JSONObject(dataString);
							if ("1".equals(jb.getString("respCode"))) {
								String json = jb.getJSONObject("dataResult").toString();
								BankAccount bankAccount = GsonUtil.jsonToBean(json, BankAccount.class);
								queryOpenAccountStatus(bankAccount);
							}
						} catch (Exception e) {	}
						
						// The sign-time request forwards the raw response text unchanged as
						// encryptParameter, and it runs whatever respCode the first call returned.
						if (signInfo != null) {
							HttpUtils httpUtils = XutilsHttpClient.getInstance(context);
							RequestParams rp = new RequestParams();
							rp.addBodyParameter("thirdCor",
									"03");
							rp.addBodyParameter("encryptParameter", dataString);
							httpUtils.send(HttpMethod.POST, NetConstant.GRC_HTTP + NetConstant.GET_SIGN_TIME, rp, new RequestCallBack<String>() {

								@Override
								public void onFailure(HttpException error, String message) {
									if (pd != null) {
										pd.dismiss();
									}
								}

								@Override
								public void onSuccess(ResponseInfo<String> responseInfo) {
									try {
										SignEntity bean = GsonUtil.jsonToBean(responseInfo.result, SignEntity.class);
										if (bean != null) {
											// Only retCode "000000" delivers a sign time; any
											// other code shows the server's message as a toast and
											// does not call SignInfo.
											if ("000000".equals(bean.getRetCode())) {
												signInfo.doSth(bean.getSignTime());
											} else {
												CommonUtils.showToast(context, bean.getRetMsg());
											}
										}
									} catch (Exception e) { }
								}
							});
						}
					}

					// Runs only when an Account listener is set, and posts the third-party code
					// and encrypted parameter taken from the parsed BankAccount.
					private void queryOpenAccountStatus(BankAccount bank) {
						if (account != null) {
							HttpUtils httpUtils = XutilsHttpClient.getInstance(context);
							RequestParams rp = new RequestParams();
							rp.addBodyParameter("thirdCor", bank.getThirdCor());
							rp.addBodyParameter("encryptParameter", bank.getEncryptParameter());
							httpUtils.send(HttpMethod.POST, "https://direct.lorratia.com/i2dbank-portal4h/account/queryOpenAccountStatus.jhtml", rp, new RequestCallBack<String>() {

								@Override
								public void onFailure(HttpException error, String message) {
									if (pd != null) {
										pd.dismiss();
									}
								}

								@Override
								public void onSuccess(ResponseInfo<String> responseInfo) {
									try {
										AccountQuery bean = GsonUtil.jsonToBean(responseInfo.result, AccountQuery.class);
										// The account value is stored through SPUtils before the
										// listener runs, so the listener can already read it from
										// there.
										SPUtils.put(context, "lorraTia_account", bean.getAccount());
										account.doSth(bean);
									} catch (Exception e) {	}
								}
							});
						}
					}
				});
	}

	public OnSuccess getOnSuccess() {
		return onSuccess;
	}

	public void setOnSuccess(OnSuccess onSuccess) {
		this.onSuccess = onSuccess;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public SignInfo getSignInfo() {
		return signInfo;
	}

	public void setSignInfo(SignInfo signInfo) {
		this.signInfo = signInfo;
	}

	/**
	 * Receives the parsed BankAccount, or null on any transport, response-code or parsing failure.
	 */
	public interface OnSuccess {
		public void doSth(BankAccount account);
	}

	public interface Account {
		public void doSth(AccountQuery account);
	}
	public interface SignInfo {
		public void doSth(String signTime);
	}
}
