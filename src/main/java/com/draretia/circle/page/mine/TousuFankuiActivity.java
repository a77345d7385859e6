/*
 * Shows a pull-to-refresh, paged list of complaints and suggestions fetched by POST, each row with
 * the poster's avatar, name, text and time and, when present, the first customer service reply. A
 * header above the list holds two buttons that open the screens for writing advice and for the
 * user's own replies. Showing the screen or pulling down resets to page 1, clears the rows and
 * fetches again; pulling up fetches the next page. Load-more is enabled only after a page comes
 * back full. Each fetch takes a new request number, and the callbacks ignore any answer that is
 * not from the latest one.
 */
package com.draretia.circle.page.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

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

/*
 * 投诉与建议
 */

public class TousuFankuiActivity extends BaseActivity implements View.OnClickListener,CanRefreshLayout.OnLoadMoreListener, CanRefreshLayout.OnRefreshListener {

	@ViewInject(R.id.can_content_view)
	private ListView lv;
	@ViewInject(R.id.refresh)
	private CanRefreshLayout refresh;

	private NoDataView noDataView;
	@ViewInject(R.id.can_refresh_header)
	private ClassicRefreshView refreshHeader;
	@ViewInject(R.id.can_refresh_footer)
	private ClassicRefreshView refreshFooter;

	/**
	 * Page numbers start at 1; page 1 is the case that touches the empty view and ends the
	 * pull-down refresh.
	 */
	private int page =1;
    /**
     * Sent as pageSize, and also the test for a full page that turns load-more on.
     */
    private int PAGE_COUNT = 15;
    /**
     * Numbers the requests; an answer to an older one (sent before a refresh or a resume) is
     * dropped, so it cannot add its rows to the list that was cleared since.
     */
    private int requestNo;
	
	private List<AdviseEntity> lists = new ArrayList<AdviseEntity>();
	
	private CommonAdapter<AdviseEntity> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tousu_fankui);
		ViewUtils.inject(this);
		
		View view=LayoutInflater.from(this).inflate(R.layout.complain_top_view, null);
		// These buttons live in the inflated header, so they get this activity as their listener
		// by hand and land in the same onClick switch as the injected back button.
		view.findViewById(R.id.btn_say).setOnClickListener(this);
		view.findViewById(R.id.btn_myReply).setOnClickListener(this);
		lv.addHeaderView(view);
		noDataView = new NoDataView(findViewById(R.id.nodata));
		
		refresh.setRefreshEnabled(true);
        refresh.setOnRefreshListener(this);
        // Load-more starts off and is turned on only once a page comes back full.
        refresh.setLoadMoreEnabled(false);
        refresh.setOnLoadMoreListener(this);
       
        refreshHeader.setPullStr("下拉刷新");
        refreshHeader.setRefreshingStr("正在刷新");
        refreshHeader.setReleaseStr("释放刷新");

        refreshFooter.setPullStr("上拉加载");
        refreshFooter.setRefreshingStr("正在加载");
        refreshFooter.setReleaseStr("释放加载");
        
        adapter=new CommonAdapter<AdviseEntity>(this, lists, R.layout.fankui_item_layout) {
			
			@Override
			public void convert(ViewHolder helper, AdviseEntity item) {
				 LinearLayout kefulayout = helper.getView(R.id.kefulayout);
				 // Made visible again on each bind because list rows are reused, and an earlier
				 // item may have hidden this block.
				 kefulayout.setVisibility(View.VISIBLE);
				
				helper.setImageByUrl(R.id.tenant_img, item.getUserLogo());
				helper.setText(R.id.tenant_username, item.getUserName());
				helper.setText(R.id.tenant_content, item.getContent());
				helper.setText(R.id.tenant_time, item.getCreateDate());
				List<ReplyEntity> list =item.getReply();
				 // Only the first reply is shown; with no replies the customer service block is
				 // hidden.
				 if(list!=null&&list.size()>0){
					 helper.setText(R.id.tv_kefu_content, "客服回复："+ list.get(0).getContent());  
					 helper.setText(R.id.tv_kefu_time, list.get(0).getCreateDateText());
				   }else{
					   kefulayout.setVisibility(View.GONE);
				   }
			}
		};
		
		lv.setAdapter(adapter);
	}


	@OnClick({R.id.back, R.id.btn_say, R.id.btn_myReply})
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btn_say:
			startActivity(new Intent(this, MyAdviseActvity.class));
			break;
		case R.id.btn_myReply:
			startActivity(new Intent(this, MyReplyActivity.class));
			break;
		default:
			break;
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs right after onCreate, so the first page loads here, and it reloads the list
		// when coming back from the two screens the header opens.
		page = 1;
		lists.clear();
		// Notifying after the clear empties the list on screen at once, before the new page
		// arrives.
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
		// Stepped back in onFailure if this page fails, so a repeated pull-up asks for the same
		// page.
		page = page + 1;
		getApplyData();
	}


	private void getApplyData() {
		// Taken before the request is sent; the callbacks compare it with requestNo, so only the
		// newest request can change the list.
		final int request = ++requestNo;
		
		RequestParams params = new RequestParams();
        params.addBodyParameter("pageNo", page+ "");
        params.addBodyParameter("pageSize", PAGE_COUNT + "");

       String url=  NetConstant.GET_PUBLIC_MESSAGE;
       
       HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
       httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
			    // Only a first-page request clears the empty view; a load-more leaves the screen
			    // as it is.
			    if (page == 1) {
                    noDataView.reSet();
                }
			}

			@Override
            public void onFailure(HttpException error, String msg) {
                if (request != requestNo)
                    return;
                // A failed first page shows the empty view and ends the refresh. A failed later
                // page ends the load-more and steps the page back, so the next load-more asks for it
                // again.
                if (page == 1) {
                    noDataView.showNoData();
                    refresh.refreshComplete();
                } else {
                    refresh.loadMoreComplete();
                    page--;
                }
            }

			  @Override
	            public void onSuccess(ResponseInfo<String> response) {
	                if (request != requestNo)
	                    return;
	                try {

	                    ResponseList<AdviseEntity> responseList = ResponseList.fromJson(response.result, AdviseEntity.class);
	                    String resultCode = responseList.getRespCode();
	                    // "1" means success, "-1" asks for a new login and retry, and any other
	                    // code is handled as a failure.
	                    if ("1".equals(resultCode)) {
	                    	// Both are ended here, because a page-1 answer may come from the
	                    	// pull-down and a later page from the pull-up.
	                    	refresh.loadMoreComplete();
	                        refresh.refreshComplete();
	                        List<AdviseEntity> list = responseList.getDataResult();

	                        // Rows are appended, so page 1 relies on the clear done in onResume or
	                        // onRefresh.
	                        lists.addAll(list);
	                        if (list.size() > 0) {
	                            adapter.notifyDataSetChanged();
	                            noDataView.hide();
	                            // Example: 15 rows (equal to PAGE_COUNT) turns load-more on, since
	                            // more may follow; 7 rows turns it off, as that page was the last.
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
	                    } else if ("-1".equals(resultCode)) {
	                        // After the login callback reports "success", the same page is fetched
	                        // again under a new request number.
	                        DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
	                            @Override
	                            public void secretSuccess(String status) {
	                                if ("success".equals(status)) {
	                                    getApplyData();
	                                }
	                            }
	                        });
	                    } else {
	                        // Rows already loaded are kept, but the empty view is shown over them
	                        // and paging stops.
	                        refresh.refreshComplete();
	                        refresh.setLoadMoreEnabled(false);
	                        noDataView.showNoData();
	                    }
	                } catch (Exception e) {
	                    // A response that cannot be parsed is treated the same as an unknown
	                    // result code.
	                    refresh.refreshComplete();
	                    refresh.setLoadMoreEnabled(false);
	                    noDataView.showNoData();
	                }
	            }
			
		});
	}
}
