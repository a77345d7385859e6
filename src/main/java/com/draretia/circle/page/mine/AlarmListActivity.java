/*
 * Fetches alarm records from the server and shows each one with its store number, monitor name,
 * time and a thumbnail. When the launching intent carries a monitor_id, that id is sent as a
 * filter; otherwise the request has no parameters. The no-data view is shown at start and is
 * hidden only after a successful response that contains at least one alarm.
 */
package com.draretia.circle.page.mine;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.Alarm;
import com.draretia.circle.util.GsonUtil;
import com.draretia.circle.util.ImageLoaderUtils;
import com.draretia.circle.util.XutilsHttpClient;
import com.draretia.circle.widget.NoDataView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

/**
 * 告警列表
 * 
 */

public class AlarmListActivity extends BaseActivity {
	@ViewInject(R.id.listview)
	private ListView mListView;
	private NoDataView mNoDataView;

	/**
	 * The adapter holds this same instance; responses are appended to it and the adapter is then
	 * notified, so it must not be replaced by a new list.
	 */
	private List<Alarm> alarmList = new ArrayList<Alarm>();
	private CommonAdapter<Alarm> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_list);
		ViewUtils.inject(this);
		initView();
		getAlarms();
	}

	private void initView() {
		mNoDataView = new NoDataView(findViewById(R.id.no_data_view));
		mNoDataView.showNoData();
		mAdapter = new CommonAdapter<Alarm>(AlarmListActivity.this, alarmList, R.layout.list_item_alarm_list) {
			@SuppressLint("NewApi")
			@Override
			public void convert(ViewHolder holder, Alarm alarm) {
				// A null entry returns before anything is set, leaving the row's views as they
				// were.
				if (alarm == null) {
					return;
				}
				holder.setText(R.id.store_name, alarm.storefront_num);
				holder.setText(R.id.monitor_name, alarm.monitor_name);
				// Every row shows the same fixed type label, whatever the alarm data holds.
				holder.setText(R.id.alarm_type, "运动监测");
				holder.setText(R.id.alarm_time, alarm.alarm_date);

				ImageView imgView = (ImageView) holder.getView(R.id.image);
				// The image URL is PICTURE_URL followed by the alarm's relative path.
				ImageLoader.getInstance().displayImage(NetConstant.PICTURE_URL + alarm.path, imgView, ImageLoaderUtils.getOptionsForSmallImg());
			}
		};
		mListView.setAdapter(mAdapter);
	}

	/**
	 * 获取报警列表, 从摄像头的报警查询进来时只取该摄像头的
	 */
	private void getAlarms() {
		RequestParams params = new RequestParams();
		String monitorId = getIntent().getStringExtra("monitor_id");
		if (!TextUtils.isEmpty(monitorId)) {
			params.addBodyParameter("monitor_id", monitorId);
		}
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, NetConstant.GET_MONITOR_ALARM_LIST, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				mNoDataView.showNoData();
			}

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				try {
					JSONObject jb = new JSONObject(response.result);
					// A code other than "1" falls through to showNoData below.
					if ("1".equals(jb.getString("respCode"))) {
						List<Alarm> list = GsonUtil.jsonToList(jb.getJSONArray("dataResult").toString(),
								new TypeToken<List<Alarm>>() {}.getType());
						// Rows are appended rather than replaced; getAlarms runs once per
						// onCreate, so the list starts empty.
						alarmList.addAll(list);
						mAdapter.notifyDataSetChanged();
						// An empty array still notifies the adapter but falls through to the
						// no-data view.
						if (list.size() > 0) {
							mNoDataView.hide();
							return;
						}
					}
					mNoDataView.showNoData();
				} catch (Exception e) {
					mNoDataView.showNoData();
				}
			}
		});
	}

	@OnClick({ R.id.back })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		default:
			break;
		}
	}

}
