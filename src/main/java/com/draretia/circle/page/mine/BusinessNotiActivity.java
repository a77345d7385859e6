/*
 * Shows a notification list that stays empty: after injecting views it turns off both
 * pull-to-refresh and load-more, shows the no-data view at once, and binds an adapter whose
 * convert sets nothing over a list that no code in this class fills, while getData and onLoadMore
 * add no rows.
 */
package com.draretia.circle.page.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.draretia.circle.R;
import com.draretia.circle.base.BaseListActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.NotiType;
import com.draretia.circle.widget.NoDataView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class BusinessNotiActivity extends BaseListActivity {

	@ViewInject(R.id.refresh)
	private CanRefreshLayout refresh;
	@ViewInject(R.id.can_content_view)
	private ListView listview;
	private NoDataView noDataView;

	private List<NotiType> list = new ArrayList<NotiType>();
	private CommonAdapter<NotiType> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pc_business_notification_activity);
		ViewUtils.inject(this);
		// Must come after setContentView and inject, since findViewById needs the inflated layout.
		noDataView = new NoDataView(findViewById(R.id.nodata));
		refresh.setRefreshEnabled(false);
		refresh.setLoadMoreEnabled(false);
		// The listener is registered although load-more is disabled, so onLoadMore runs only if
		// load-more is enabled later.
		refresh.setOnLoadMoreListener(this);
		noDataView.showNoData();
		// 适配器
		adapter = new CommonAdapter<NotiType>(this, list,
				R.layout.pc_item_business_noitfication) {
			@Override
			public void convert(ViewHolder helper, NotiType item) {
			}
		};
		listview.setAdapter(adapter);
	}

	@OnClick({ R.id.back })
	public void click(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void getData() {
	}

	@Override
	public void onLoadMore() {
		super.onLoadMore();
	}
}
