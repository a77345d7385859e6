/*
 * Shows the paged list of notice to-dos and opens a notice detail for a tapped item. onResume and
 * pull-to-refresh reset page to 1 and clear the list before fetching. Load-more raises page and
 * fetches the next page. Both fetch methods append into the shared lists and adapter. getApplyData
 * ends the footer animation and handles first-page and later-page results differently.
 * getApplyDataOnRefresh ends the header animation. Load-more is turned on only after a full page
 * arrives, and a respCode of -1 runs secretLogin and then repeats the same request.
 */
package com.draretia.circle.page.property;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.canyinghao.canrefresh.classic.ClassicRefreshView;
import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.OrderDTO;
import com.draretia.circle.entity.ResponseList;
import com.draretia.circle.entity.TodoEntity;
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

/**
 * 通知待办
 */
public class NoticeListActivity extends BaseActivity implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

	@ViewInject(R.id.title)
	private TextView title;
	
	@ViewInject(R.id.add)
	private TextView add;
	
	@ViewInject(R.id.refresh)
	private CanRefreshLayout refresh;
	@ViewInject(R.id.can_refresh_header)
	private ClassicRefreshView refreshHeader;
	@ViewInject(R.id.can_content_view)
	private ListView listView;
	@ViewInject(R.id.can_refresh_footer)
	private ClassicRefreshView refreshFooter;
	
	/**
	 * page is 1-based. PAGE_COUNT is both the requested page size and the test for whether more
	 * pages may exist.
	 */
	private int page = 1;
	private int PAGE_COUNT = 15;
	
	private CommonAdapter<TodoEntity> adapter;
	private List<TodoEntity> lists;
	private NoDataView noDataView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_list);
		ViewUtils.inject(this);
		
		title.setText("通知待办");

		noDataView = new NoDataView(findViewById(R.id.nodata));
		
		refresh.setRefreshEnabled(true);
		refresh.setOnRefreshListener(this);
		// Load-more stays off until a response returns a full page.
		refresh.setLoadMoreEnabled(false);
		refresh.setOnLoadMoreListener(this);
		
		refreshHeader.setPullStr("下拉刷新");
		refreshHeader.setRefreshingStr("正在刷新");
		refreshHeader.setReleaseStr("释放刷新");
		refreshFooter.setPullStr("上拉加载");
		refreshFooter.setRefreshingStr("正在加载");
		refreshFooter.setReleaseStr("释放加载");
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TodoEntity todo = lists.get(position);
				
				// The detail screen receives an OrderDTO built from the to-do's order id and store
				// name, with close status 2.
				OrderDTO dto = new OrderDTO();
				dto.setId(todo.getOrderId());
				dto.setCloseStatus(2);
				dto.setStoreName(todo.getStoreName());

				Intent intent = new Intent(activity, ZXApplyDetailActivity.class);
				intent.putExtra("OrderDTO", dto);
				intent.putExtra("title", "书面通知");
				startActivity(intent);
			}
		});
		
		lists = new ArrayList<>();
		adapter = new CommonAdapter<TodoEntity>(this, lists, R.layout.common_list_item_3) {

			@Override
			public void convert(ViewHolder helper, TodoEntity item) {
				// Status 2 shows the finished icon; every other status shows the pending icon.
				if (item.getStatus() == 2) {//已完成
					helper.setImageResource(R.id.deal_image, R.drawable.gj_banjie);
				} else {//未完成
					helper.setImageResource(R.id.deal_image, R.drawable.gj_weichuli);
				}
				helper.setText(R.id.tv_title, item.getStoreName());
				helper.setText(R.id.tv_content, item.getComment());
				helper.setText(R.id.apply_time, item.getApplyDate());
			}
		};
		listView.setAdapter(adapter);
	}
	
	@OnClick(value = { R.id.back })
	public void click(View v) {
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
		// Every return to this screen, including the first one after onCreate, rebuilds the list
		// from page 1.
		page = 1;
		lists.clear();
		adapter.notifyDataSetChanged();
		getApplyData();
	}

	/*
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		
		page = 1;
		lists.clear();
		adapter.notifyDataSetChanged();
		getApplyDataOnRefresh();
	}

	/*
	 * 获取更多
	 */
	@Override
	public void onLoadMore() {
		// page is raised before the request. A failed later page lowers it again so the same page
		// is asked for next time.
		page ++;
		getApplyData();
	}
	
	/*
	 * 获取通知待办数据
	 */
	private void getApplyData() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("pageNo", page + "");
		params.addQueryStringParameter("pageSize", PAGE_COUNT + "");
		
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, NetConstant.GET_NOTICE_TODO, params, new RequestCallBack<String>() {
			
			@Override
			public void onStart() {
				super.onStart();
				// Only a first-page request resets the no-data view, so load-more does not flash
				// it.
				if (page == 1) {
					noDataView.reSet();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				// When the first page fails, the empty view is shown and page stays at 1.
				if (page == 1) {
					noDataView.showNoData();
				} else {
					refresh.loadMoreComplete();
					// 这一页没取到, 下次上拉还取它
					page--;
				}
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> info) {
				try {
					ResponseList<TodoEntity> result = ResponseList.fromJson(info.result, TodoEntity.class);
					String respCode = result.getRespCode();
					if ("1".equals(respCode)) {

						// loadMoreComplete is called on every success, including the first page,
						// where it has nothing to stop.
						refresh.loadMoreComplete();

						List<TodoEntity> list = result.getDataResult();
						// Items are appended. The list was emptied by onResume or onRefresh before
						// page 1 was requested.
						lists.addAll(list);
						if (list.size() > 0) {
							adapter.notifyDataSetChanged();
							noDataView.hide();
							
							// A full page may have more after it. For example, 15 items turns
							// load-more on and 7 turns it off.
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
						// After a successful secretLogin the same page is requested again; any
						// other status is passed to onFailure.
						DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {

							@Override
							public void secretSuccess(String loginStatus) {
								if ("success".equals(loginStatus)) {
									getApplyData();
								} else {
									onFailure(null, loginStatus);
								}
							}
						});
					} else {
						// Other codes and parse errors go through onFailure, so a later page's
						// number is rolled back as well.
						onFailure(null, respCode);
					}
				} catch (Exception e) {
					onFailure(null, e.getMessage());
				}
			}
		});
	}
	
	/*
	 * 下拉刷新时获取通知待办数据
	 */
	private void getApplyDataOnRefresh() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("pageNo", page + "");
		params.addQueryStringParameter("pageSize", PAGE_COUNT + "");
		
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, NetConstant.GET_NOTICE_TODO, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				// The list was already cleared by onRefresh, so a failure shows the empty view and
				// stops the header animation.
				noDataView.reSet();
				noDataView.showNoData();
				refresh.refreshComplete();
			}

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				try {
					ResponseList<TodoEntity> result = ResponseList.fromJson(info.result, TodoEntity.class);
					String respCode = result.getRespCode();
					if ("1".equals(respCode)) {
						List<TodoEntity> list = result.getDataResult();
						lists.addAll(list);

						// Ends the header animation before the list and empty view are updated.
						refresh.refreshComplete();
						
						if (list.size() > 0) {
							adapter.notifyDataSetChanged();
							noDataView.hide();
							
							if (list.size() == PAGE_COUNT) {
								refresh.setLoadMoreEnabled(true);
							} else {
								refresh.setLoadMoreEnabled(false);
							}
						} else if (page == 1 && list.size() == 0) {
							noDataView.showNoData();
						}

					} else if ("-1".equals(respCode)) {
						DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {

							@Override
							public void secretSuccess(String loginStatus) {
								if ("success".equals(loginStatus)) {
									getApplyDataOnRefresh();
								} else {
									onFailure(null, loginStatus);
								}
							}
						});
					} else {
						onFailure(null, respCode);
					}
				} catch (Exception e) {
					// A parse error stops the refresh and shows the empty view directly, without
					// going through onFailure.
					refresh.refreshComplete();
					noDataView.showNoData();
				}
			}
		});
	}
}
