/*
 * Shows the signed-in user's transaction records as a paged list, with a radio group switching
 * between today's records and history, pull-down to reload and pull-up to fetch the next page.
 * Each of these actions adjusts the shared page number and list, then calls getTransRecord, which
 * posts pageNo and pageSize to the endpoint that isHistory selects. The response is appended to
 * the list the adapter draws from. A request counter lets only the newest request's answer touch
 * the list, the empty-state view and the refresh indicators.
 */
package com.draretia.circle.page.mine.myaccount;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.canyinghao.canrefresh.classic.ClassicRefreshView;
import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.ResponseList;
import com.draretia.circle.entity.TransRecordEntity;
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
 * 交易记录页面
 */
public class TransRecordActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

    /**
     * Views bound by ViewUtils.inject in onCreate; they stay null until that call.
     */
    @ViewInject(R.id.can_content_view)
    private ListView lv;
    @ViewInject(R.id.can_refresh_footer)
    private ClassicRefreshView refreshFooter;
    @ViewInject(R.id.can_refresh_header)
    private ClassicRefreshView refreshHeader;
    @ViewInject(R.id.refresh)
    private CanRefreshLayout refresh;
    /**
     * The adapter draws from this same list, so every change to it is followed by
     * notifyDataSetChanged.
     */
    private List<TransRecordEntity> lists;
    private CommonAdapter<TransRecordEntity> adapter;

    /**
     * Picks the endpoint; it starts false, so the first load fetches today's records.
     */
    private boolean isHistory;

    /**
     * One-based page number sent as pageNo; load-more raises it, and tab switches and refreshes
     * set it back to 1.
     */
    private int page = 1;
    /**
     * Page size sent as pageSize; only a page of exactly this many rows turns load-more on, e.g.
     * 15 rows enable it and 9 disable it.
     */
    private int PAGE_COUNT = 15;

    private NoDataView ndv;
    /**
     * Numbers the requests; an answer to an older one (sent before a tab switch or a refresh) is
     * dropped, so it cannot mix into the list that was cleared since.
     */
    private int requestNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trans_record);
        // Must run before the refresh layout and list are used below, since it fills those fields.
        ViewUtils.inject(this);

        ndv = new NoDataView(findViewById(R.id.nodata));

        refresh.setRefreshEnabled(true);
        refresh.setOnRefreshListener(this);
        // Stays off until a first full page arrives, so an empty or short list offers no pull-up.
        refresh.setLoadMoreEnabled(false);
        refresh.setOnLoadMoreListener(this);
        refreshHeader.setPullStr("下拉刷新");
        refreshHeader.setRefreshingStr("正在刷新");
        refreshHeader.setReleaseStr("释放刷新");

        refreshFooter.setPullStr("上拉加载");
        refreshFooter.setRefreshingStr("正在加载");
        refreshFooter.setReleaseStr("释放加载");

        lists = new ArrayList<>();
        adapter = new CommonAdapter<TransRecordEntity>(this, lists, R.layout.item_trans_record) {
            @Override
            public void convert(final ViewHolder helper, final TransRecordEntity item) {
                TextView tv_getMoneyStatus = (TextView) helper.getView(R.id.tv_getMoneyStatus);
                TextView tv_dealStatus = (TextView) helper.getView(R.id.tv_dealStatus);
                // Both status texts are cleared first, so a status value matched by no branch
                // below leaves the view empty instead of keeping earlier text.
                tv_getMoneyStatus.setText("");
                tv_dealStatus.setText("");
                // Concatenation with an empty string turns the amount into text.
                helper.setText(R.id.tv_jinE, item.getAmount() + "");
                helper.setText(R.id.tv_orderNo, item.getOrderNo());
                helper.setText(R.id.tv_tradeTime, item.getTradeDateText());
                int orderWay = item.getOrderWay();
                TextView tv_tradeWay = (TextView) helper.getView(R.id.tv_tradeWay);
                if (orderWay == 1) {
                    tv_tradeWay.setText("微信扫码支付");
                } else if (orderWay == 2) {
                    tv_tradeWay.setText("支付宝扫码支付");
                } else if (orderWay == 3) {
                    tv_tradeWay.setText("POS机收款");
                }
                // Status 2 shows green; status 1 and any unmatched value show orange.
                if (item.getOrderstatus() == 1) {
                    tv_getMoneyStatus.setText("等待付款");
                    tv_getMoneyStatus.setTextColor(Color.parseColor("#FE7F22"));
                } else if (item.getOrderstatus() == 2) {
                    tv_getMoneyStatus.setText("交易成功");
                    tv_getMoneyStatus.setTextColor(Color.parseColor("#57B0A6"));
                } else {
                    tv_getMoneyStatus.setText("处理中");
                    tv_getMoneyStatus.setTextColor(Color.parseColor("#FE7F22"));
                }

                if (item.getSettleStatus() == 1) {
                    tv_dealStatus.setText("等待结算");
                } else if (item.getSettleStatus() == 2) {
                    tv_dealStatus.setText("完成结算");
                } else if (item.getSettleStatus() == 3) {
                    tv_dealStatus.setText("处理中");
                } else if (item.getSettleStatus() == 4) {
                    tv_dealStatus.setText("结算失败");
                }

            }
        };
        lv.setAdapter(adapter);

        RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup);
        rg.setOnCheckedChangeListener(this);
        // First load: page 1 of today's records.
        getTransRecord();
    }

    @OnClick(R.id.back)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Both tabs reset paging and empty the list before fetching, so rows from the other
        // endpoint never stay on screen.
        switch (checkedId) {
            case R.id.rb_today://今日
                page = 1;
                lists.clear();
                adapter.notifyDataSetChanged();
                isHistory = false;
                getTransRecord();
                break;
            case R.id.rb_history://历史
                page = 1;
                lists.clear();
                adapter.notifyDataSetChanged();
                isHistory = true;
                getTransRecord();
                break;
        }
    }

    @Override
    public void onLoadMore() {
        // The page is advanced before the request; a failed load-more steps it back.
        page++;
        getTransRecord();
    }

    @Override
    public void onRefresh() {
        // Reloads from the first page; the older list is dropped before the answer arrives.
        page = 1;
        lists.clear();
        adapter.notifyDataSetChanged();
        getTransRecord();
    }

    /**
     * 获取交易记录
     */
    private void getTransRecord() {
        // Each call takes a new number that its callbacks capture. E.g. while request 3 is pending
        // a tab switch sends request 4, and when request 3 answers, 3 != 4, so it is ignored.
        final int request = ++requestNo;
        RequestParams params = new RequestParams();
        params.addBodyParameter("pageNo", page + "");
        params.addBodyParameter("pageSize", PAGE_COUNT + "");
        params.addBodyParameter("version", "0");
        HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
        String url;
        if (isHistory) {
            url = NetConstant.TRANS_HISTORY;
        } else {
            url = NetConstant.TRANS_RECORD;
        }
        httpUtils.send(HttpRequest.HttpMethod.POST,
                url,
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        // page is read when the callback runs, not captured with the request, so
                        // it reflects the current paging state.
                        if (page == 1)
                            ndv.reSet();
                    }

                    @Override
                    public void onFailure(HttpException error, String message) {
                        if (request != requestNo)
                            return;
                        // A failed first page ends the pull-down indicator; a failed later page
                        // ends the pull-up indicator instead.
                        if (page == 1) {
                            ndv.showNoData();
                            refresh.refreshComplete();
                        } else {
                            refresh.loadMoreComplete();
                            // The next load-more asks for this page again.
                            page--;
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (request != requestNo)
                            return;
                        try {
                            // Parses the body into a response code and a list of records; a parse
                            // error falls into the catch below.
                            ResponseList<TransRecordEntity> result = ResponseList.fromJson(responseInfo.result, TransRecordEntity.class);
                            String respCode = result.getRespCode();
                            if ("1".equals(respCode)) {
                                List<TransRecordEntity> list = result.getDataResult();
                                lists.addAll(list);
                                adapter.notifyDataSetChanged();
                                // Both indicators are ended because the same method serves refresh
                                // and load-more.
                                refresh.loadMoreComplete();
                                refresh.refreshComplete();

                                if (list.size() > 0) {
                                    ndv.hide();
                                    // A full page suggests more rows may follow; a short page
                                    // means the end was reached.
                                    if (list.size() == PAGE_COUNT) {
                                        refresh.setLoadMoreEnabled(true);
                                    } else {
                                        refresh.setLoadMoreEnabled(false);
                                    }
                                } else if (page == 1 && list.size() == 0) {
                                    ndv.showNoData();
                                } else if (page > 1 && list.size() == 0) {
                                    refresh.setLoadMoreEnabled(false);
                                }
                            } else if ("-1".equals(respCode)) {
                                // 登录失效，重新登录后再次请求
                                DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
                                    @Override
                                    public void secretSuccess(String loginStatus) {
                                        if ("success".equals(loginStatus)) {
                                            getTransRecord();
                                        } else {
                                            onFailure(null, loginStatus);
                                        }
                                    }
                                });
                            } else {
                                // Any other response code shows the empty state and ends both
                                // indicators; for a later page the page number is stepped back so
                                // the next pull-up asks for it again.
                                ndv.showNoData();
                                refresh.refreshComplete();
                                refresh.loadMoreComplete();
                                if (page > 1)
                                    page--;
                            }
                        } catch (Exception e) {
                            // Any exception while parsing or handling the answer ends both
                            // indicators and shows the empty state.
                            ndv.showNoData();
                            refresh.refreshComplete();
                            refresh.loadMoreComplete();
                        }
                    }
                });
    }

}
