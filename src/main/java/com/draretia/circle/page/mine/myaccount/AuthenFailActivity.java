/*
 * Shows why an authentication was rejected and lets the user go back to the authentication form to
 * change it. onCreate reads the failure text, the account and an edit status from the launching
 * intent. The modify button hands the account and the status on unchanged to TenantAuthenActivity,
 * while back just closes this screen.
 */
package com.draretia.circle.page.mine.myaccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.entity.AccountInfo;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class AuthenFailActivity extends BaseActivity {
	@ViewInject(R.id.tv_failReason)
	private TextView tv_failReason;
	private AccountInfo accountInfo;
	private int editStatus;
	/**
	 * Public and static, so it holds whichever instance of this screen ran onCreate most recently
	 * and can be read from outside the class.
	 */
	public static BaseActivity activity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authen_fail);
		ViewUtils.inject(this);
		activity=this;
		String authInfo = getIntent().getStringExtra("authInfo");
		// Defaults to 1 when the launching intent carries no editStatus extra.
		editStatus = getIntent().getIntExtra("editStatus", 1);
		accountInfo=(AccountInfo) getIntent().getSerializableExtra("accountInfo");
		tv_failReason.setText(authInfo);
	}

	@OnClick({ R.id.back ,R.id.tv_toModify})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.tv_toModify:
			Intent intent=new Intent(this,TenantAuthenActivity.class);
			intent.putExtra("accountInfo", accountInfo);
			intent.putExtra("editStatus", editStatus);
			startActivity(intent);
			break;
		}
	}

}
