/*
 * Lists the user's own suggestions, each with the first customer-service reply if there is one, in
 * a pull-to-refresh list loaded 15 rows per page. Resuming the screen and pulling to refresh both
 * go back to page 1 and clear the rows before loading; load-more moves to the next page.
 * getApplyData posts pageNo and pageSize, and its callback drops stale answers using requestNo. It
 * then appends the rows and turns load-more on only when a full page arrives. A "-1" code re-logs
 * in and repeats the request, and other errors go through onFailure.
 */
package com.draretia.circle.page.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.canyinghao.canrefresh.classic.ClassicRefreshView;
import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.AdviseEntity;
import com.draretia.circle.entity.ReplyEntity;
import com.draretia.circle.entity.ResponseList;
import com.draretia.circle.util.DownloadUtils;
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

import java.util.ArrayList;
import java.util.List;
import com.draretia.circle.common.NetConstant;

public class MyReplyActivity extends BaseActivity implements CanRefreshLayout.OnLoadMoreListener,
		CanRefreshLayout.OnRefreshListener {
	@ViewInject(R.id.tv_title)
	private TextView tv_title;
	@ViewInject(R.id.can_refresh_header)
	private ClassicRefreshView refreshHeader;
	@ViewInject(R.id.refresh)
	private CanRefreshLayout refresh;
	@ViewInject(R.id.can_refresh_footer)
	private ClassicRefreshView refreshFooter;
	@ViewInject(R.id.can_content_view)
	private ListView lv;

	private NoDataView noDataView;
	private CommonAdapter<AdviseEntity> adapter;

	/**
	 * One-based page number sent as pageNo.
	 */
	private int page = 1;
	/**
	 * Page size, and also the test for more data: only a page of exactly this many rows enables
	 * load-more.
	 */
	private int PAGE_COUNT = 15;
	/**
	 * Numbers the requests; an answer to an older one (sent before a refresh or a resume) is
	 * dropped, so it cannot add its rows to the list that was cleared since.
	 */
	private int requestNo;

	/**
	 * The same list object the adapter draws from; it is cleared or appended to and then the
	 * adapter is notified.
	 */
	private List<AdviseEntity> lists = new ArrayList<AdviseEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tousu_fankui);
		ViewUtils.inject(this);
		tv_title.setText("我的建议");
		noDataView = new NoDataView(findViewById(R.id.nodata));
		refresh.setRefreshEnabled(true);
		refresh.setOnRefreshListener(this);
		// Load-more stays off until a full first page has arrived.
		refresh.setLoadMoreEnabled(false);
		refresh.setOnLoadMoreListener(this);
		refreshHeader.setPullStr("下拉刷新");
		refreshHeader.setRefreshingStr("正在刷新");
		refreshHeader.setReleaseStr("释放刷新");
		refreshFooter.setPullStr("上拉加载");
		refreshFooter.setRefreshingStr("正在加载");
		refreshFooter.setReleaseStr("释放加载");

		adapter = new CommonAdapter<AdviseEntity>(this, lists,
				R.layout.fankui_item_layout) {
			@Override
			public void convert(ViewHolder helper, AdviseEntity item) {
				// Rows are recycled, so the reply block is made visible before it may be hidden
				// again. Without this, a row reused from an item with no reply would stay hidden.
				LinearLayout kefulayout = (LinearLayout) helper.getView(R.id.kefulayout);
				kefulayout.setVisibility(View.VISIBLE);
				helper.setImageByUrl(R.id.tenant_img, item.getUserLogo());
				helper.setText(R.id.tenant_username, item.getUserName());
				helper.setText(R.id.tenant_content, item.getContent());
				helper.setText(R.id.tenant_time, item.getCreateDate());
				List<ReplyEntity> list = item.getReply();
				if (list != null && list.size() > 0) {
					// Only the first reply is shown, even when several exist.
					helper.setText(R.id.tv_kefu_content,
							"客服回复：" + list.get(0).getContent());
					helper.setText(R.id.tv_kefu_time, list.get(0)
							.getCreateDateText());
				} else {
					kefulayout.setVisibility(View.GONE);
				}
			}
		};

		lv.setAdapter(adapter);
	}

	/**
	 * Only back does anything here; the other bound ids fall through to default.
	 */
	@OnClick({ R.id.back, R.id.tv_myapply, R.id.tv_apply })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:

			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		page = 1;
		// Runs after onCreate too, so every return to the screen reloads from page 1.
		lists.clear();
		adapter.notifyDataSetChanged();
		getApplyData();
	}

	@Override
	public void onRefresh() {
		page = 1;
		lists.clear();
		adapter.notifyDataSetChanged();
		getApplyData();
	}

	@Override
	public void onLoadMore() {
		page++;
		getApplyData();
	}

	private void getApplyData() {
		// Stamps this request. Any request started later raises requestNo, so older callbacks fail
		// the check below.
		final int request = ++requestNo;
		RequestParams params = new RequestParams();
		params.addBodyParameter("pageNo", page + "");
		params.addBodyParameter("pageSize", PAGE_COUNT + "");

		String url = NetConstant.GET_MY_MESSAGE;
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						super.onStart();
						// Clears the no-data state only when this load is for the first page.
						if (page == 1) {
							noDataView.reSet();
						}
					}

					@Override
					public void onFailure(HttpException exception, String arg1) {
						// Ignores a failure from a superseded request, so it cannot close a newer
						// refresh or change page.
						if (request != requestNo)
							return;
						if (page == 1) {
							refresh.refreshComplete();
							noDataView.showNoData();
						} else {
							refresh.loadMoreComplete();
							// The next load-more asks for this page again.
							page--;
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						if (request != requestNo)
							return;
						try {
							ResponseList<AdviseEntity> object = ResponseList
									.fromJson(info.result, AdviseEntity.class);
							String respCode = object.getRespCode();
							if ("1".equals(respCode)) {
								// Both indicators are closed because either a refresh or a
								// load-more may be running.
								refresh.loadMoreComplete();
								refresh.refreshComplete();
								List<AdviseEntity> list = object.getDataResult();
								lists.addAll(list);
								if (list.size() > 0) {
									adapter.notifyDataSetChanged();
									noDataView.hide();
									// For example, 15 rows returned keeps load-more on; 9 rows
									// means the last page and turns it off.
									if (list.size() == PAGE_COUNT) {
										refresh.setLoadMoreEnabled(true);
									} else {
										refresh.setLoadMoreEnabled(false);
									}
								} else if (page == 1 && list.size() == 0) {
									noDataView.showNoData();
								} else if (page > 1 && list.size() == 0) {
									refresh.setLoadMoreEnabled(false);
								}
							} else if ("-1".equals(respCode)) {
								DownloadUtils.secretLogin(activity,
										new DownloadUtils.OnSecretSuccess() {

											@Override
											public void secretSuccess(
													String status) {
												if ("success".equals(status)) {
													// The repeat takes a new requestNo and reuses the
													// current page, so no rows are lost or doubled.
													getApplyData();
												} else {
													// Goes through the same failure path, closing the
													// running indicator; a failed load-more also steps
													// page back.
													onFailure(null, status);
												}
											}
										});
							} else {
								onFailure(null, respCode);
							}
						} catch (Exception e) {
							// A parse error is treated as a failure, so page 1 shows no-data and
							// load-more steps back.
							onFailure(null, e.getMessage());
						}
					}
				});
	}
}
