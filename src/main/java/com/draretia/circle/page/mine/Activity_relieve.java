/*
 * Lists the members a store has sublet to, each with a check box, and sends the authorization ids
 * of the checked rows to the server to end those authorizations. The Store comes from the
 * launching intent, and its subletList is copied into the list the adapter shows. Check state is
 * kept in checklist, keyed by auth id, not in the row views. A "-1" response starts
 * DownloadUtils.secretLogin, and the same request is sent again once that reports success.
 */
package com.draretia.circle.page.mine;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.AlreadySublet;
import com.draretia.circle.entity.Store;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

/**
 * 解除授权
 *
 */
public class Activity_relieve extends BaseActivity {
	@ViewInject(R.id.lv)
	private ListView lv;
	private List<AlreadySublet> list;
	private CommonAdapter<AlreadySublet> adapter;
	/**
	 * Holds the auth ids of checked rows in the order they were checked; it decides both what each
	 * row shows and what relieveSublet sends.
	 */
	private List<String> checklist = new ArrayList<String>();
	private Store store;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_relieve);
		ViewUtils.inject(this);
		store = (Store) getIntent().getSerializableExtra("");
		list = new ArrayList<>();
		// store.subletList must be non-null, since its items are copied into list here.
		list.addAll(store.subletList);
		adapter = new CommonAdapter<AlreadySublet>(this, list, R.layout.item_checkbox_layout) {
			@Override
			public void convert(ViewHolder helper, final AlreadySublet item) {
				helper.setText(R.id.name, item.getMemberName());
				CheckBox cb = (CheckBox) helper.getView(R.id.cb);
				// A recycled row shows this item's own state; the old row's listener is removed first
				// so that setting the state does not change checklist.
				cb.setOnCheckedChangeListener(null);
				cb.setChecked(checklist.contains(item.getAuthId()));
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							checklist.add(item.getAuthId());
						} else {
							checklist.remove(item.getAuthId());
						}
					}
				});
			}
		};
		lv.setAdapter(adapter);
	}

	@OnClick({ R.id.back, R.id.btn_relieve })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btn_relieve:
			relieveSublet();
			break;
		}
	}

	/**
	 * 协议解除转租
	 */
	private void relieveSublet() {
		// Joins the checked ids with commas; for example ids a1 and b2 give "a1,b2", and an empty
		// checklist gives an empty string.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < checklist.size(); i++) {
			if (i == 0) {
				sb.append(checklist.get(i));
			} else {
				sb.append("," + checklist.get(i));
			}
		}
		// An empty join means nothing was checked, so only a prompt is shown and no request is
		// sent.
		if (TextUtils.isEmpty(sb)){
			CommonUtils.showToast(this, "请选择要解除授权的商户");
		}else {
			RequestParams params = new RequestParams();
			params.addBodyParameter("authIds", sb.toString());
			HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
			httpUtils.send(HttpRequest.HttpMethod.POST, NetConstant.RELIEVE, params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException e, String error) {
					CommonUtils.showToast(activity, "解除授权失败，请检查网络或联系客服");
				}

				@Override
				public void onSuccess(ResponseInfo<String> response) {
					try {
						JSONObject jb = new JSONObject(response.result);
						String respCode = jb.getString("respCode");
						String respMsg = jb.getString("respMsg");
						if ("1".equals(respCode)){
							CommonUtils.showToast(activity, respMsg);
							// On success, the tenant detail screen is closed as well as this one,
							// because its sublet data is now out of date.
							// After the process was killed this screen may be restored alone, without it.
							if (SetTenantDetailActivity.activity != null)
								SetTenantDetailActivity.activity.finish();
							finish();
						}else if ("-1".equals(respCode)) {
							// The request is resent only when secretLogin reports "success", and
							// checklist is read again at that time.
							DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
								@Override
								public void secretSuccess(String loginStatus) {
									if ("success".equals(loginStatus)) {
										relieveSublet();
									}
								}
							});
						}else {
							CommonUtils.showToast(activity, respMsg);
						}
					} catch (Exception e) {
						// Unparsable JSON or a missing respCode or respMsg key ends up here.
						CommonUtils.showToast(activity, "解除授权失败，请检查网络或联系客服");
					}
				}
			});
		}
	}
}
