/*
 * Shows the user's account screen. On every resume it runs a DoSecret query whose callback puts
 * HaveAccountFragment into the container when status is "1" and NoAccountFragment otherwise. It
 * also posts a message to the handler, so the add-account button learns which case applies. The
 * handler rebinds that button so that a tap either opens OpenAccountActivity with flag "0" or
 * shows a toast.
 */
package com.draretia.circle.page.ebank;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.DoSecret;
import com.draretia.circle.entity.AccountQuery;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.IntentUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.apache.http.message.BasicNameValuePair;

public class AccountListActivity extends BaseActivity implements View.OnClickListener {
	
	@ViewInject(R.id.title)
	private TextView title;
	@ViewInject(R.id.add_account)
	private TextView add_account;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_list_account_activity);
		ViewUtils.inject(this);
		title.setText("我的账户");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Querying here rather than in onCreate refreshes the fragment and button state after the
		// user returns from OpenAccountActivity.
		getAccount();		
	}
	
	private void getAccount(){
		DoSecret doSecret = new DoSecret(this);
		doSecret.setAccount(new DoSecret.Account() {
			
			@SuppressLint("NewApi")
			@Override
			public void doSth(AccountQuery account) {
				// Only a retCode of "000000" reaches the fragment swap. Any other code leaves the
				// current fragment and button unchanged and only shows retMsg.
				if("000000".equals(account.getRetCode())) {
					if("1".equals(account.getStatus())) {//已有账户
						handler.sendEmptyMessage(1);
						getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, HaveAccountFragment.newInstance(account)).commit();
					}else {//没有账户
						getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, NoAccountFragment.newInstance()).commit();
						handler.sendEmptyMessage(0);
					}					
				}else {
					CommonUtils.showToast(AccountListActivity.this, account.getRetMsg());
				}
			}
		});
		doSecret.doPost();
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			// Copied into a final local so the listener below can read it after handleMessage
			// returns. Each message replaces the previous listener, so the last status posted
			// decides what a tap does.
			final int what = msg.what;
			add_account.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switch (what) {
					case 0://未开户
						IntentUtil.start_activity(AccountListActivity.this, OpenAccountActivity.class,new BasicNameValuePair("flag", "0"));						
						break;
					case 1://已开户
						CommonUtils.showToast(AccountListActivity.this, "您已经开通e账户");
						break;
					}
				}
			});
		}
	};
	
	/**
	 * xUtils binds the back view to this method through the annotation.
	 */
	@OnClick(R.id.back)
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}
}
