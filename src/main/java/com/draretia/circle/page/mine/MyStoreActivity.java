/*
 * Shows the member's stores in a grid, each with a sublet status label coloured by whether
 * storeSubletSize is zero. The list is cleared and fetched again on every resume through a
 * parameterless POST. A "-1" code runs a background re-login and retries. Failed or unparsable
 * responses leave the grid cleared. Tapping a store opens its detail screen with the store and
 * memberId; the monitor button hands the whole current list to a store list screen.
 */
package com.draretia.circle.page.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.Store;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.DownloadUtils;
import com.draretia.circle.util.GsonUtil;
import com.draretia.circle.util.XutilsHttpClient;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

public class MyStoreActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	@ViewInject(R.id.gridview)
	private GridView gridview;

	private CommonAdapter<Store> adapter;
	private List<Store> list;
	/**
	 * Read from the launching intent and only passed on to the detail screen.
	 */
	private String memberId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_store);
		ViewUtils.inject(this);
		memberId = getIntent().getStringExtra("memberId");
		list = new ArrayList<Store>();
		adapter = new CommonAdapter<Store>(this, list, R.layout.item_store) {
			@Override
			public void convert(ViewHolder helper, Store item) {
				helper.setImageByUrl(R.id.StoreImg, NetConstant.PICTURE_URL + item.storefront_img);
				helper.setText(R.id.storeName, "商铺名称：" + item.store_name);
				TextView isSublet = (TextView) helper.getView(R.id.isSublet);
				// A sublet count of zero shows the unauthorised text in red; any other count shows
				// authorised in green. The offsets 5 and 8 match the three status characters after
				// the five-character label prefix.
				if (item.storeSubletSize == 0) {
					isSublet.setText(CommonUtils.change("转租状态：未授权", 5, 8,
							"#FE6769"));
				} else {
					isSublet.setText(CommonUtils.change("转租状态：已授权", 5, 8,
							"#05C0AB"));
				}
			}
		};

		gridview.setAdapter(adapter);

		gridview.setOnItemClickListener(this);
	}

	@OnClick({ R.id.back, R.id.monitor })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.monitor:
			Intent intent = new Intent(this, StoreListActivity.class);
			// The cast holds because list is always the ArrayList created in onCreate.
			intent.putExtra("storeList", (ArrayList<Store>) list);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing first stops each resume from appending a second copy of the stores.
		list.clear();
		adapter.notifyDataSetChanged();
		getBusinessStore();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, SetTenantDetailActivity.class);
		intent.putExtra("", list.get(position));
		intent.putExtra("memberId", memberId);
		startActivity(intent);
	}

	private void getBusinessStore() {
		String url = NetConstant.GET_STORE_LIST;
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				try {
					JSONObject jb = new JSONObject(info.result);
					String respCode = jb.getString("respCode");
					if ("1".equals(respCode)) {
						// The dataResult array is turned back into a string so that Gson can parse
						// it into Store objects.
						String result = jb.getJSONArray("dataResult")
								.toString();
						List<Store> l = GsonUtil.jsonToList(result,
								new TypeToken<List<Store>>() {
								}.getType());
						list.addAll(l);
						adapter.notifyDataSetChanged();
					} else if ("-1".equals(respCode)) {
						DownloadUtils.secretLogin(activity,
								new DownloadUtils.OnSecretSuccess() {

									@Override
									public void secretSuccess(String status) {
										if ("success".equals(status)) {
											// Retries only after a successful re-login; any other
											// status leaves the grid empty.
											getBusinessStore();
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
