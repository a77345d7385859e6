/*
 * Lists payment bills page by page, filtered by paid state and optionally by a store id from the
 * launching intent, and opens GoodsActivity for a tapped bill. onResume, a filter change and
 * load-more all go through getPayList, which posts the page, a page size of 15, storeId and
 * status, then appends the reply to the shared list. page, status and requestNo are the state
 * these callers share. Resets set page back to 1 and clear the list before fetching, and requestNo
 * lets callbacks of superseded requests drop their replies. Load-more is turned on only after a
 * full page arrives.
 */
package com.draretia.circle.page.property;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.canyinghao.canrefresh.classic.ClassicRefreshView;
import com.google.gson.reflect.TypeToken;
import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.PayEntity;
import com.draretia.circle.util.DownloadUtils;
import com.draretia.circle.util.GsonUtil;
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

import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

public class GoodsListActivity extends BaseActivity implements
		CanRefreshLayout.OnLoadMoreListener {

	@ViewInject(R.id.refresh)
	private CanRefreshLayout refresh;
	@ViewInject(R.id.can_content_view)
	private ListView listview;

	@ViewInject(R.id.can_refresh_header)
	private ClassicRefreshView refreshHeader;
	@ViewInject(R.id.can_refresh_footer)
	private ClassicRefreshView refreshFooter;
	private List<PayEntity> list;
	private CommonAdapter<PayEntity> adapter;
	private NoDataView ndv;
	@ViewInject(R.id.radioGroup)
	private RadioGroup radioGroup;
	/**
	 * 1-based page number sent as pageNo; onLoadMore raises it and a failed load-more lowers it
	 * again.
	 */
	private int page = 1;
	/**
	 * Page size; a reply with exactly this many rows means another page may exist.
	 */
	private int PAGE_COUNT = 15;
	/**
	 * Null for the all filter, "1" for unpaid and "2" for paid, the same values the item rows
	 * test.
	 */
	private String status;
	/**
	 * 最近一次列表请求的序号. 切换筛选或回到页面时前一个请求可能还没回来, 它的答复不再加进列表.
	 */
	private int requestNo;
	/**
	 * 跳转进来时携带的参数
	 */
	private String storeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_parent);
		ViewUtils.inject(this);
		storeId = getIntent().getStringExtra("storeId");
		if (!TextUtils.isEmpty(storeId)) {
			// check runs before initView registers the change listener, so no request fires here;
			// the first load comes from onResume.
			radioGroup.check(R.id.notPay);
			status = "1";
		}
		ndv = new NoDataView(findViewById(R.id.nodata));
		// Pull-to-refresh stays off, and load-more stays off until getPayList receives a full
		// page.
		refresh.setRefreshEnabled(false);
		refresh.setLoadMoreEnabled(false);
		refresh.setOnLoadMoreListener(this);
		refreshHeader.setPullStr("下拉刷新");
		refreshHeader.setRefreshingStr("正在刷新");
		refreshHeader.setReleaseStr("释放刷新");
		refreshFooter.setPullStr("上拉加载");
		refreshFooter.setRefreshingStr("正在加载");
		refreshFooter.setReleaseStr("释放加载");
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Because the reset runs on every resume, the list also reloads after returning from
		// GoodsActivity, so a bill just paid shows its new status.
		page = 1;
		list.clear();
		adapter.notifyDataSetChanged();
		getPayList();
	}

	@Override
	public void onLoadMore() {
		// Moves to the next page; if that request fails, onFailure moves page back so the next
		// pull asks for it again.
		page++;
		getPayList();
	}

	@OnClick({ R.id.back })
	public void click(View view) {
		switch (view.getId()) {

		case R.id.back:
			finish();
			break;
		}
	}

	private void initView() {
		list = new ArrayList<PayEntity>();
		adapter = new CommonAdapter<PayEntity>(this, list,
				R.layout.pay_item_layout) {

			@Override
			public void convert(ViewHolder helper, PayEntity item) {
				TextView tv_pay_date = helper.getView(R.id.tv_pay_date);
				// Hidden first so that only status 2 rows show a date; rows with any other status
				// keep it hidden.
				tv_pay_date.setVisibility(View.GONE);
				String mall = item.getMall();
				TextView tv_store_num = helper.getView(R.id.tv_store_num);
				// Without a mall, only the store name is shown, with no "-" separator.
				if (TextUtils.isEmpty(mall)) {
					tv_store_num.setText("店铺名：" + item.getStoreName());
				} else {
					tv_store_num.setText("店铺名：" + mall + "-"
							+ item.getStoreName());
				}

				helper.setText(R.id.tv_date, "所属月份：" + item.getMonthBelong());
				helper.setText(R.id.tv_jine, "金额：¥ " + item.getAmount());
				// Status 1 gets the gj_jiaofei_btn3 image, and status 2 gets gj_jiaofei_btn4 plus
				// the pay date.
				if (item.getStatus() == 1) {
					tv_pay_date.setVisibility(View.GONE);
					helper.setImageResource(R.id.iv_status,
							R.drawable.gj_jiaofei_btn3);
				} else if (item.getStatus() == 2) {
					tv_pay_date.setText("缴费日期：" + item.getTime());
					tv_pay_date.setVisibility(View.VISIBLE);
					helper.setImageResource(R.id.iv_status,
							R.drawable.gj_jiaofei_btn4);
				}
			}
		};
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(activity, GoodsActivity.class);
				// Passed under "bean", the key GoodsActivity reads in onCreate.
				intent.putExtra("bean", list.get(position));
				startActivity(intent);
			}
		});

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.all:
					status = null;
					break;
				case R.id.hadPay:
					status = "2";
					break;
				case R.id.notPay:
					status = "1";
					break;
				}
				// Any filter change restarts from page 1 with an empty list.
				page=1;
				list.clear();
				adapter.notifyDataSetChanged();
				getPayList();
			}
		});
	}

	private void getPayList() {
		// Each call takes a new sequence number, and the callbacks drop their reply when a later
		// call has started. For example, switching the filter while page 2 is loading makes that
		// page's reply be ignored.
		final int request = ++requestNo;
		HttpUtils httpUtils = XutilsHttpClient.getInstance(activity);
		RequestParams params = new RequestParams();
		params.addBodyParameter("storeId",storeId);
		params.addBodyParameter("pageNo", page + "");
		params.addBodyParameter("pageSize", PAGE_COUNT + "");
		params.addBodyParameter("status", status);
		httpUtils.send(HttpRequest.HttpMethod.POST,
				NetConstant.GET_PAY_LIST, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
						// onStart has no staleness check; for page 1 it resets the no-data view
						// before the reply arrives.
						if (page == 1)
							ndv.reSet();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (request != requestNo)
							return;
						// A failed first page shows the no-data view, while a failed later page
						// stops the footer.
						if (page == 1)
							ndv.showNoData();
						else {
							refresh.loadMoreComplete();
							// 这一页没取到, 下次上拉还取它
							page--;
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (request != requestNo)
							return;
						try {
							JSONObject jb = new JSONObject(responseInfo.result);
							String respCode = jb.getString("respCode");
							if ("1".equals(respCode)) {
								String json = jb.getJSONArray("dataResult")
										.toString();
								List<PayEntity> listsub = GsonUtil.jsonToList(
										json,
										new TypeToken<List<PayEntity>>() {
										}.getType());
								// Load-more is marked complete before any branch, so the footer
								// stops even when the page comes back empty.
								refresh.loadMoreComplete();
								list.addAll(listsub);
								if (listsub.size() > 0) {
									adapter.notifyDataSetChanged();
									ndv.hide();
									// A reply of 15 rows turns load-more on; a reply of 7 rows
									// turns it off because that was the last page.
									if (listsub.size() == PAGE_COUNT)
										refresh.setLoadMoreEnabled(true);
									else
										refresh.setLoadMoreEnabled(false);
								} else if (page == 1 && listsub.size() == 0) {
									// An empty first page shows the no-data view.
									ndv.showNoData();
								} else if (page > 1 && listsub.size() == 0) {
									// An empty later page only turns load-more off and leaves the
									// list as it was.
									refresh.setLoadMoreEnabled(false);
								}
							}else if("-1".equals(respCode)){
								// After a successful secretLogin the list is fetched again under a
								// new sequence number; any other login status goes through
								// onFailure, the same path as a network error.
								DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
									
									@Override
									public void secretSuccess(String loginStatus) {
										if("success".equals(loginStatus)){
											getPayList();
										}else{
											onFailure(null, loginStatus);
										}
									}
								});
							}else{
								// Unknown codes and parse errors also reuse onFailure, so page 1
								// shows no data and a later page is rolled back.
								onFailure(null, respCode);
							} 
						} catch (Exception e) {
							onFailure(null, e.getMessage());
						}
					}
				});
	}
}
