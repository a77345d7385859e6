/*
 * Shows one store's details and its current sublet holders, and routes to relieving a sublet,
 * paying, or adding a tenant. init reads the Store from the intent and fills the views. Button
 * visibility depends on the sublet count and on whether the store is itself a sublet. The static
 * activity field lets the later grant screen finish this one when a grant succeeds.
 */
package com.draretia.circle.page.mine;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.entity.Store;
import com.draretia.circle.page.property.GoodsListActivity;
import com.draretia.circle.util.ImageLoaderUtils;
import com.draretia.circle.widget.CircleImageView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.draretia.circle.common.NetConstant;

public class SetTenantDetailActivity extends BaseActivity{
	@ViewInject(R.id.storeName)
	private TextView storeName;
	@ViewInject(R.id.merchantNum)
	private TextView merchantNum;
	@ViewInject(R.id.myStoreImg)
	private CircleImageView storeImg;
	@ViewInject(R.id.address)
	private TextView address;
	@ViewInject(R.id.zhandiArea)
	private TextView zhandiArea;
	@ViewInject(R.id.jinyinType)
	private TextView jinyinType;
	@ViewInject(R.id.startEndTime)
	private TextView startEndTime;
	@ViewInject(R.id.tv_phone)
	private TextView tv_phone;
	@ViewInject(R.id.subletMan)
	private TextView subletMan;
	@ViewInject(R.id.btn_relieve)
	private TextView btn_relieve;
	@ViewInject(R.id.btn_setTenant)
	private TextView btn_setTenant;
	
	/**
	 * Assigned in onCreate, so it holds the most recently created instance for other screens to
	 * finish.
	 */
	public static BaseActivity activity;
	
	private Store store;
	private String memberId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_tenant_detail);
		ViewUtils.inject(this);
		activity = this;
		init();
	}

	private void init() {
		// If no Store arrives, nothing is filled in and the buttons keep their layout visibility.
		store = (Store)getIntent().getSerializableExtra("");
		
		if(store!=null){
			if(store.storeSubletSize == 0)
				btn_relieve.setVisibility(View.GONE);
			// memberId is only read when a store exists; it is forwarded to the add-tenant flow
			// for its self-grant check.
			memberId = getIntent().getStringExtra("memberId");
			
			String imgUrl = store.storefront_img;
			if(!TextUtils.isEmpty(imgUrl)){
				ImageLoaderUtils.displayFromHttp(NetConstant.PICTURE_URL + imgUrl, storeImg);
			}
			storeName.setText("商铺名称："+store.store_name);
			tv_phone.setText(store.phone);
			merchantNum.setText(store.store_num);
			address.setText(store.store_addr);
			zhandiArea.setText(String.valueOf(store.area));
			jinyinType.setText(store.store_type);
			StringBuffer sb = new StringBuffer();
			// Joins the holders' names with a full-width comma: names A, B, C give "A，B，C", and an
			// empty list gives empty text.
			for (int i = 0; i < store.subletList.size(); i++) {
				if(i==0){
					sb.append(store.subletList.get(i).getMemberName() + "");
				}else{
					sb.append("，" + store.subletList.get(i).getMemberName());
				}
			}
			subletMan.setText(sb.toString());
			// Adding a tenant is offered only below three sublets; at 3 or more the button keeps
			// its layout visibility.
			if (store.storeSubletSize < 3) {
		    	btn_setTenant.setVisibility(View.VISIBLE);
			}
			// Runs last so that it overrides both earlier visibility decisions for a store that is
			// itself sublet.
			if(store.isSubletStore){  // 是转租商铺，不能解除转租
				btn_relieve.setVisibility(View.GONE);
				btn_setTenant.setVisibility(View.GONE);
			}
		}
	}

	@OnClick({R.id.back, R.id.btn_relieve, R.id.btn_goToPay, R.id.btn_setTenant})
	public void onClick(View v){
		Intent intent;
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
			
		case R.id.btn_relieve:
			// Hands the whole Store to the relieve screen.
			intent = new Intent(this,Activity_relieve.class);
			intent.putExtra("", store);
			startActivity(intent);
			break;
			
		case R.id.btn_goToPay:
			intent = new Intent(this,GoodsListActivity.class);
			intent.putExtra("storeId", store.getStoreId());
			startActivity(intent);
			break;
			
		case R.id.btn_setTenant:
			// The grant flow needs the store id and the current member id; the latter is used to
			// refuse a grant to oneself.
			intent = new Intent(SetTenantDetailActivity.this, FirstActivity.class);
			intent.putExtra("storeId", store.storeId);
			intent.putExtra("memberId", memberId);
			startActivity(intent);
			break;
		}
	}

}
