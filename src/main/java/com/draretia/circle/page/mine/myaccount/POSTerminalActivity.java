/*
 * Lists the user's POS terminals, fetched once from the server. onCreate binds an adapter to the
 * list, then getData posts the request and appends the returned items. Each row shows the terminal
 * code, the model and a status label with the status word coloured. tv_noPos is shown when the
 * request fails or returns no items.
 */
package com.draretia.circle.page.mine.myaccount;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.POS;
import com.draretia.circle.entity.ResponseList;
import com.draretia.circle.util.CommonUtils;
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
import com.draretia.circle.common.NetConstant;

public class POSTerminalActivity extends BaseActivity {

	@ViewInject(R.id.lv)
	private ListView lv;
	@ViewInject(R.id.tv_noPos)
	private TextView tv_noPos;
	
	private CommonAdapter<POS> adapter;
	private List<POS> list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pos_terminal);
		ViewUtils.inject(this);
		
		list = new ArrayList<POS>();
		adapter = new CommonAdapter<POS>(this, list, R.layout.pos_item_layout) {
			// Only statuses 1 to 5 get a label; any other value sets no text on the status view.
			@Override
			public void convert(ViewHolder helper, POS item) {
				helper.setText(R.id.tv_bianHao, "编号：" + item.getPosCode());
				helper.setText(R.id.tv_model, "型号：" + item.getPosModel());
				TextView tv = helper.getView(R.id.tv_bindingStatus);
				int status = item.getStatus();
				if (status == 1) {
					// The offsets count characters: the prefix "状态：" is 3 long, so 3 to 6 covers a
					// three-character status word and 3 to 5 covers the two-character "冻结".
					tv.setText(CommonUtils.change("状态：未租赁", 3, 6, "#FC674F"));
				} else if (status == 2){
					tv.setText(CommonUtils.change("状态：租赁中", 3, 6, "#FC674F"));
				} else if (status == 3) {
					tv.setText(CommonUtils.change("状态：修理中", 3, 6, "#FC674F"));
				} else if (status == 4) {
					tv.setText(CommonUtils.change("状态：冻结", 3, 5, "#FC674F"));
				} else if (status == 5) {
					tv.setText(CommonUtils.change("状态：已遗失", 3, 6, "#FC674F"));
				}
				
			}
		};
		lv.setAdapter(adapter);
		// Called only here, so the list is filled once and never cleared.
		getData();
	}
	
	@OnClick({R.id.back})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}
	
	private void getData() {
		String url = NetConstant.MY_POS_LIST;
		RequestParams params = new RequestParams();
		params.addBodyParameter("version", "0");
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException exception, String msg) {
				CommonUtils.showToast(activity, checkNetwork);
				// The empty-state text doubles as the failure indicator.
				tv_noPos.setVisibility(View.VISIBLE);
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					ResponseList<POS> result = ResponseList.fromJson(responseInfo.result, POS.class);
					// If dataResult is missing, size() throws and the catch shows a toast without
					// touching tv_noPos.
					if (result.getDataResult().size() > 0) {
						list.addAll(result.getDataResult());
						tv_noPos.setVisibility(View.GONE);
					} else {
						tv_noPos.setVisibility(View.VISIBLE);
					}
					// Refreshes the list in both branches; the empty branch adds nothing.
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					// A parse failure only shows the toast and leaves tv_noPos as it was.
					CommonUtils.showToast(activity, checkNetwork);
				}
				
			}
		});
	}
}
