/*
 * Lists the balance changes of one wallet, 15 rows per page, with totals for rebates and
 * withdrawals and an optional date range. Search and pull-to-refresh both clear the list and the
 * summary texts, reset the page to 1 and call query, while load-more clears only the summaries and
 * asks for the next page. query posts the wallet id, page and dates; its callback appends the
 * rows, rewrites the three summaries, and turns load-more on only when a full page came back. Both
 * date dialogs share one listener, which tells them apart by their picker and stores the chosen
 * date as yyyy-MM-dd for the next query.
 */
package com.draretia.circle.page.mine.myaccount;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.canyinghao.canrefresh.classic.ClassicRefreshView;
import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.ResponseData;
import com.draretia.circle.entity.Wallet;
import com.draretia.circle.entity.WalletDetail;
import com.draretia.circle.util.CommonUtils;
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
import java.util.Calendar;
import java.util.List;
import com.draretia.circle.common.NetConstant;

/**
 * 查看余额明细页
 * 
 */
public class CheckDetailActivity extends BaseActivity implements
		DatePickerDialog.OnDateSetListener, CanRefreshLayout.OnRefreshListener,
		CanRefreshLayout.OnLoadMoreListener {
	@ViewInject(R.id.refresh)
	private CanRefreshLayout refresh;
	@ViewInject(R.id.can_refresh_header)
	private ClassicRefreshView refreshHeader;
	@ViewInject(R.id.can_refresh_footer)
	private ClassicRefreshView refreshFooter;
	@ViewInject(R.id.can_content_view)
	private ListView lv;
	/**
	 * Not injected: initView builds it around the nodata layout.
	 */
	private NoDataView noDataView;
	@ViewInject(R.id.tv_recordCount)
	private TextView tv_recordCount;
	@ViewInject(R.id.tv_startDate)
	private TextView tv_startDate;
	@ViewInject(R.id.tv_endDate)
	private TextView tv_endDate;
	@ViewInject(R.id.tv_fanDian)
	private TextView tv_fanDian;
	@ViewInject(R.id.tv_draw)
	private TextView tv_draw;
	private CommonAdapter<WalletDetail> adapter;
	private List<WalletDetail> list;
	private String walletId;
	/**
	 * 1-based page sent as pageNo. Search and refresh set it to 1, load-more raises it, and a
	 * failed load-more lowers it again.
	 */
	private int page = 1;
	/**
	 * Rows asked for per request, and also the count that decides whether another page may follow.
	 */
	private int PAGE_COUNT = 15;
	private DatePickerDialog startDialog;
	private DatePickerDialog endDialog;
	private int startYear;
	private int startMonth;
	private int startDay;
	private int endYear;
	private int endMonth;
	private int endDay;
	/**
	 * Stays null until the user picks a start date; query sends whatever it holds at that moment.
	 */
	private String startDate;
	private String endDate;
	/**
	 * Numbers the requests; an answer to an older one (sent before a search or a refresh) is
	 * dropped, so it cannot add its rows to the list that was cleared since.
	 */
	private int requestNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_detail);
		ViewUtils.inject(this);
		walletId = getIntent().getStringExtra("walletId");
		// Both dialogs open at today's date, but the date fields stay unset until the user
		// actually picks one.
		Calendar c = Calendar.getInstance();
		startYear = c.get(Calendar.YEAR);
		startMonth = c.get(Calendar.MONTH);
		startDay = c.get(Calendar.DAY_OF_MONTH);
		endYear = c.get(Calendar.YEAR);
		endMonth = c.get(Calendar.MONTH);
		endDay = c.get(Calendar.DAY_OF_MONTH);
		startDialog = new DatePickerDialog(this, this, startYear, startMonth,
				startDay);
		endDialog = new DatePickerDialog(this, this, endYear, endMonth, endDay);
		refresh.setRefreshEnabled(true);
		refresh.setOnRefreshListener(this);
		// Load-more starts off; query turns it on only after a full page has arrived.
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

	private void initView() {
		noDataView = new NoDataView(findViewById(R.id.nodata));
		noDataView.hide();
		// The adapter holds this same list object, so the activity changes it in place and calls
		// notifyDataSetChanged instead of replacing it.
		list = new ArrayList<WalletDetail>();
		adapter = new CommonAdapter<WalletDetail>(this, list,
				R.layout.wallet_layout) {

			@Override
			public void convert(ViewHolder helper, WalletDetail item) {
				TextView tv_money = (TextView) helper
						.getView(R.id.tv_money);
				helper.setText(R.id.tv_liushuiHao,
						"流水号：" + item.getTransationId());
				// Type 1 shows as a grey credit with reason rebate, and type 2 as a red debit with
				// reason withdrawal. Any other type sets neither the amount nor the reason.
				if (item.getOrderType() == 1) {
					tv_money.setTextColor(Color.parseColor("#575757"));
					tv_money.setText("+" + item.getAmount());
					helper.setText(R.id.tv_reason, "变更原因：手续费返点");
				} else if (item.getOrderType() == 2) {
					tv_money.setTextColor(Color.parseColor("#FC6153"));
					tv_money.setText("-" + item.getAmount());
					helper.setText(R.id.tv_reason, "变更原因：提现");
				}
				helper.setText(R.id.tv_remark, "备注：" + item.getRemark());
				helper.setText(R.id.tv_date, "到账时间：" + item.getTradeDateText());
			}
		};
		lv.setAdapter(adapter);
	}

	@OnClick({ R.id.back, R.id.tv_startDate, R.id.tv_endDate, R.id.btn_search })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.tv_startDate:
			startDialog.show();
			break;
		case R.id.tv_endDate:
			endDialog.show();
			break;
		// A new search starts over from page 1 with an empty list, using the dates currently
		// picked.
		case R.id.btn_search:
			tv_recordCount.setText("");
			tv_draw.setText("");
			tv_fanDian.setText("");
			page = 1;
			list.clear();
			adapter.notifyDataSetChanged();
			query();
			break;
		}
	}

	@Override
	public void onLoadMore() {
		tv_recordCount.setText("");
		tv_draw.setText("");
		tv_fanDian.setText("");
		// The next page's rows are appended to what is shown, and the summaries are written again
		// from that response.
		page++;
		query();
	}

	/**
	 * Does the same reset as the search button: empty list and summaries, page 1, then a fresh
	 * query.
	 */
	@Override
	public void onRefresh() {
		tv_recordCount.setText("");
		tv_draw.setText("");
		tv_fanDian.setText("");
		page = 1;
		list.clear();
		adapter.notifyDataSetChanged();
		query();
	}

	private void query() {
		// Taken before sending, so each callback can compare it with requestNo, which any later
		// query will have raised.
		final int request = ++requestNo;
		RequestParams params = new RequestParams();
		params.addBodyParameter("version", "0");
		params.addBodyParameter("walletId", walletId);
		params.addBodyParameter("pageNo", page + "");
		params.addBodyParameter("pageSize", PAGE_COUNT + "");
		params.addBodyParameter("startDate", startDate);
		params.addBodyParameter("endDate", endDate);
		String url = NetConstant.WALLET_INFO_RECORD;
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
						// Only a first-page load resets the no-data view; a load-more leaves it as
						// it is.
						if (page == 1) {
							noDataView.reSet();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (request != requestNo)
							return;
						CommonUtils.showToast(activity, checkNetwork);
						noDataView.showNoData();
						refresh.refreshComplete();
						// A failed load-more ends its indicator as well and steps the page back, so
						// the next load-more asks for the same page again.
						refresh.loadMoreComplete();
						// For example, page 3 after a failed load-more goes back to 2, so the next
						// load-more asks for 3 again; page 1 is never lowered.
						if (page > 1)
							page--;
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (request != requestNo)
							return;
						// Code 1 carries data, -1 leads to a secret login followed by a repeat of
						// this query, and any other code is shown as a message.
						ResponseData<Wallet> data = ResponseData.fromJson(
								responseInfo.result, Wallet.class);
						Wallet wallet = data.getDataResult();
						if ("1".equals(data.getRespCode())) {
							// For 23 records the text is 共23条记录， with 7 chars, so the range passed
							// is 1 to 3, which spans just the digits.
							String recordCount = "共" + wallet.getTotalNum()
									+ "条记录，";
							tv_recordCount.setText(CommonUtils.change(
									recordCount, 1, recordCount.length() - 4,
									"#FC4F40"));
							
							// Start indices 2 and 3 skip the labels 返点 and ，提现, so both ranges
							// begin at the sign and run to the end of the amount.
							String fandian = "返点+￥" + wallet.getRebate();
							tv_fanDian.setText(CommonUtils.change(fandian, 2,
									fandian.length(), "#FC4F40"));
							String draw = "，提现-￥" + wallet.getCash();
							tv_draw.setText(CommonUtils.change(draw, 3,
									draw.length(), "#FC4F40"));
							
							List<WalletDetail> details = wallet.getList();
							// A non-empty page is appended. Exactly PAGE_COUNT rows (15) turns
							// load-more on, since another page may follow, while fewer rows, say
							// 9, turns it off as the last page.
							if (null != details && details.size() > 0) {
								refresh.refreshComplete();
								refresh.loadMoreComplete();
								list.addAll(details);
								adapter.notifyDataSetChanged();
								noDataView.hide();
								if (details.size() == PAGE_COUNT) {
									refresh.setLoadMoreEnabled(true);
								} else {
									refresh.setLoadMoreEnabled(false);
								}
							} else if (null == details || details.size() == 0) {
								refresh.refreshComplete();
								refresh.loadMoreComplete();
								if (page == 1) {
									noDataView.showNoData();
								} else
									refresh.setLoadMoreEnabled(false);
							}
						} else if ("-1".equals(data.getRespCode())) {
							// The repeat uses the current page and dates and gets a new request
							// number.
							DownloadUtils.secretLogin(activity,
									new DownloadUtils.OnSecretSuccess() {

										@Override
										public void secretSuccess(
												String loginStatus) {
											if ("success".equals(loginStatus))
												query();
										}
									});
						} else {
							// Any other code shows the server's message and stops both indicators,
							// leaving the list and the page unchanged.
							CommonUtils.showToast(activity, data.getRespMsg());
							refresh.refreshComplete();
							refresh.loadMoreComplete();
						}
					}
				});
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Both dialogs report here. Comparing the picker that fired with each dialog's own picker
		// tells start from end.
		if (view == startDialog.getDatePicker()) {
			startYear = year;
			startMonth = monthOfYear;
			startDay = dayOfMonth;
			// monthOfYear is 0-based, so 1 is added and one-digit values get a leading zero: year
			// Y, monthOfYear 2 and day 5 give Y-03-05.
			String month = monthOfYear + 1 < 10 ? "0" + (monthOfYear + 1)
					: monthOfYear + 1 + "";
			String day = dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth + "";
			startDate = year + "-" + month + "-" + day;
			tv_startDate.setText(startDate);
		} else if (view == endDialog.getDatePicker()) {
			endYear = year;
			endMonth = monthOfYear;
			endDay = dayOfMonth;
			String month = monthOfYear + 1 < 10 ? "0" + (monthOfYear + 1)
					: monthOfYear + 1 + "";
			String day = dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth + "";
			endDate = year + "-" + month + "-" + day;
			tv_endDate.setText(endDate);
		}

	}
}
