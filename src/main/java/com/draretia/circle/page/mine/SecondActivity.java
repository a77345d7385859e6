/*
 * Confirms granting a store sublet to another user. It shows that user's name, real name and phone
 * from the User passed in the intent, along with the store id and the current member id.
 * Confirming requires the agreement checkbox and refuses a grant to oneself, then posts
 * subMemberId and storeId. On respCode "1" it closes itself and the two earlier screens of the
 * flow; on "-1" it logs in again silently and resubmits.
 */
package com.draretia.circle.page.mine;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.entity.User;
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

public class SecondActivity extends BaseActivity {
	
	@ViewInject(R.id.tv1)
	private TextView tv1;
	@ViewInject(R.id.tv2)
	private TextView tv2;
	@ViewInject(R.id.tv3)
	private TextView tv3;
	@ViewInject(R.id.cb_alreadyRead)
	private CheckBox cb_alreadyRead;
	
	/**
	 * The user receiving the grant; its memberId is sent as subMemberId.
	 */
	private User entity;
	private String storeId;
	private String memberId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_second);
		ViewUtils.inject(this);
		// onCreate dereferences entity immediately, so the caller must supply the User extra.
		entity = (User)getIntent().getSerializableExtra("");
		storeId = getIntent().getStringExtra("storeId");
		memberId = getIntent().getStringExtra("memberId");
		
		tv1.setText("用户名称："+entity.getMerchant_name());
		tv2.setText("真实姓名："+entity.getRealname());
		tv3.setText("商户电话："+entity.phone);
	}

	@OnClick({R.id.back, R.id.btn_confirm})
	public void onClick(View v){
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
			
		case R.id.btn_confirm:
			confirmSubmit();
			break;
		}
	}

	private void confirmSubmit() {
		if(!cb_alreadyRead.isChecked()){
			CommonUtils.showToast(this, "请接收相关授权协议");
		}else if(!TextUtils.isEmpty(memberId) && entity.getMemberId().equals(memberId)){
			CommonUtils.showToast(this, "不能授权给自己");
		}else{
			RequestParams params = new RequestParams();
			params.addBodyParameter("subMemberId", entity.getMemberId());
			params.addBodyParameter("storeId", storeId);
			String url = NetConstant.SUBMIT_SUBLET;
			HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
			httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException error, String msg) {
					CommonUtils.showToast(activity, "授权失败，请检查网络或联系客服");
				}

				@Override
				public void onSuccess(ResponseInfo<String> response) {
					try {
						JSONObject jb = new JSONObject(response.result);
						String msg = jb.getString("respMsg");
						String respCode = jb.getString("respCode");
						if ("1".equals(respCode)) {
							CommonUtils.showToast(activity, "授权成功");
							// Finishes the store detail screen and the first step of the flow
							// through their static references, so the whole grant flow closes
							// together.
							SetTenantDetailActivity.activity.finish();
							FirstActivity.activity.finish();
							finish();
						}else if("-1".equals(respCode)){          //  重新登录
							// The retry happens only when the silent login reports "success"; any
							// other status ends without a message. The retry repeats all checks
							// and the request.
							DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
								
								@Override
								public void secretSuccess(String loginStatus) {
									if("success".equals(loginStatus)){  
										confirmSubmit();  // 重新登录成功后，重新提交授权
									}
								}
							});
						}else{
							CommonUtils.showToast(activity, msg);
						}
					} catch (Exception e) {
						CommonUtils.showToast(activity, "授权失败");
					}
				}
			});
		}
	}
	
	@SuppressLint("NewApi")
	private void showDialog(){
		View view = View.inflate(this, R.layout.sublet_success_dialog, null);
		AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
		dialog.setView(view);
		
		
		
		dialog.show();
	}
}
