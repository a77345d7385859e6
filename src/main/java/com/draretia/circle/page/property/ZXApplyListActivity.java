/*
 * Shows one category of submitted applications as a paged, pull-to-refresh list, with the category
 * picked by the "title" intent extra. That title also decides which typeCode filters go to the
 * server and which form the add button opens. onResume and onRefresh reset page to 1 and clear the
 * shared list, while onLoadMore advances page. Both fetch methods then post getRequestParams() and
 * append the rows to the same list. A respCode of "-1" runs a secret login and, if it succeeds,
 * repeats the same fetch.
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
import com.draretia.circle.util.DownloadUtils;
import com.draretia.circle.util.IntentUtil;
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
 * Registers itself as both the refresh and the load-more listener of the CanRefreshLayout bound
 * below.
 */
public class ZXApplyListActivity extends BaseActivity implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener{
	
	@ViewInject(R.id.add)
	private TextView add;
	@ViewInject(R.id.title)
	private TextView title;
	
	@ViewInject(R.id.refresh)
	private CanRefreshLayout refresh;
	
	@ViewInject(R.id.can_content_view)
    private ListView listview;
	@ViewInject(R.id.can_refresh_header)
    private ClassicRefreshView refreshHeader;	//下拉
    @ViewInject(R.id.can_refresh_footer)
    private ClassicRefreshView refreshFooter;   //上拉

    private CommonAdapter<OrderDTO> adapter;//订单列表adapter
    /**
     * Backing rows for the adapter; the item click reads it by position, so it must hold exactly
     * what the list view shows, in the same order.
     */
    private List<OrderDTO> lists;
    /**
     * Read once from the "title" extra; it drives the header text, the add-button target, the
     * typeCode filter and the title passed on to the detail screen. An unmatched or null value
     * sends no typeCode and makes add do nothing.
     */
    private String titleText;
    private NoDataView noDataView;
	
	/**
	 * One-based page number sent as pageNo; onResume and onRefresh reset it to 1, onLoadMore
	 * raises it, and getApplyData lowers it again when a later page fails.
	 */
	private int page = 1;
	/**
	 * Sent as pageSize; a response with exactly this many rows is taken to mean more pages may
	 * follow.
	 */
	private int PAGE_COUNT = 15;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_list);
		// Must run after setContentView so the @ViewInject fields are bound before they are used
		// below.
		ViewUtils.inject(this);
		titleText = getIntent().getStringExtra("title");
		title.setText(titleText);
		add.setVisibility(View.VISIBLE);
		noDataView = new NoDataView(findViewById(R.id.nodata));
		//上下拉刷新
        refresh.setRefreshEnabled(true);
        refresh.setOnRefreshListener(this);
        // Load-more starts off; only a full page from the server turns it on.
        refresh.setLoadMoreEnabled(false);          //取消上拉
        refresh.setOnLoadMoreListener(this);
        refreshHeader.setPullStr("下拉刷新");
        refreshHeader.setRefreshingStr("正在刷新");
        refreshHeader.setReleaseStr("释放刷新");
        refreshFooter.setPullStr("上拉加载");
        refreshFooter.setRefreshingStr("正在加载");
        refreshFooter.setReleaseStr("释放加载");
        lists = new ArrayList<OrderDTO>();
        adapter = new CommonAdapter<OrderDTO>(this, lists, R.layout.common_list_item_3) {
			
			@Override
			public void convert(ViewHolder helper, OrderDTO item) {
				// Status 2 gets one icon and every other status gets the other.
				if(item.getStatus() == 2){
					helper.setImageResource(R.id.deal_image, R.drawable.gj_banjie);
				}else{
					helper.setImageResource(R.id.deal_image, R.drawable.gj_weichuli);
				}
				helper.setText(R.id.tv_title, item.getStoreName());
				helper.setText(R.id.tv_content, item.getComment());
				helper.setText(R.id.apply_time, item.getCreateDate());
			}
		};
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				Intent intent = new Intent(activity,ZXApplyDetailActivity.class);
				// arg2 is the clicked row's position, used directly as the index into lists.
				intent.putExtra("OrderDTO",lists.get(arg2));
				intent.putExtra("title", titleText);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Back closes the screen; add opens the form that matches titleText.
	 */
	@OnClick({R.id.back,R.id.add})
	public void click(View v){
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.add:
			//开铺请假
			if("开铺请假".equals(titleText)){
				IntentUtil.start_activity(ZXApplyListActivity.this,AskForKPQJActivity.class);
				break;
			}
			//投诉服务
			if("投诉服务".equals(titleText)){
				IntentUtil.start_activity(ZXApplyListActivity.this,AskForTSFWActivity.class);
				break;
			}
			//装修申请
			if("装修申请".equals(titleText)){
				IntentUtil.start_activity(ZXApplyListActivity.this,AskForZXActivity.class);
				break;
			}
			//设施报修
			if("设施报修".equals(titleText)){
				IntentUtil.start_activity(ZXApplyListActivity.this,AskForSSBXActivity.class);
				break;
			}
			//停车管理
			if("停车管理".equals(titleText)){
				IntentUtil.start_activity(ZXApplyListActivity.this,AskForTCGLActivity.class);
				break;
			}
			//租赁服务
			if("租赁服务".equals(titleText)){
				IntentUtil.start_activity(ZXApplyListActivity.this,AskForZLFWActivity.class);
				break;
			}
			//招商服务
			if("招商服务".equals(titleText)){
				IntentUtil.start_activity(ZXApplyListActivity.this,AskForZSFWActivity.class);
				break;
			}
			//推广服务
			if("推广服务".equals(titleText)){
				IntentUtil.start_activity(ZXApplyListActivity.this,AskForTGFWActivity.class);
				break;
			}
			//有偿服务
			if("有偿服务".equals(titleText)){
				IntentUtil.start_activity(ZXApplyListActivity.this,AskForYCFWActivity.class);
				break;
			}
		// With no matching title, the add case falls through to here and nothing opens.
		default:
			break;
		}
	}

    /**
     * Reloads from page 1 each time the screen comes back into view, so entries added in a form
     * opened from here appear on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        page = 1;
        lists.clear();
        adapter.notifyDataSetChanged();
        getApplyData();
    }

	@Override
	public void onRefresh() {
		// Clears before fetching so the refreshed page replaces the rows instead of being appended
		// to them.
		page = 1;
		lists.clear();
		adapter.notifyDataSetChanged();
        getApplyDataOnRefresh();
	}

	@Override
	public void onLoadMore() {
		// Raised before the fetch because getRequestParams reads page. After a full first page of
		// 15 rows, pulling up sends pageNo 2.
		page++;
		getApplyData();
	}
	
	//获取申请列表数据
	private void getApplyData(){
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
        String url = NetConstant.GET_APPLY_LIST_NEW;
        httpUtils.send(HttpRequest.HttpMethod.POST, url, getRequestParams(), new RequestCallBack<String>() {
            @Override
            public void onStart() {
                super.onStart();
                // The no-data view is reset only when loading the first page.
                if(page == 1){
                    noDataView.reSet();
                }
            }
			
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				// A failed first page shows the no-data view; a failed later page closes the
				// footer.
				if(page == 1){
            		noDataView.showNoData();
            	}else{
            		refresh.loadMoreComplete();
            		// 这一页没取到, 下次上拉还取它
            		page--;
            	}
			}
			
			@Override
            public void onSuccess(ResponseInfo<String> arg0) {
                try {
                    ResponseList<OrderDTO> result = ResponseList.fromJson(arg0.result, OrderDTO.class);
                    String respCode = result.getRespCode();
                    if("1".equals(respCode)){
                    	// Called on every code-1 response, including page 1 loaded from onResume.
                    	refresh.loadMoreComplete();
                        List<OrderDTO> list = result.getDataResult();
                        // Rows are appended before the size check; an empty page adds nothing.
                        lists.addAll(list);
                        if(list.size()>0){
                            adapter.notifyDataSetChanged();
                            noDataView.hide();
                            //满一页表示可能还有下一页
                            if(list.size() == PAGE_COUNT){
                                refresh.setLoadMoreEnabled(true);
                            }else{
                                refresh.setLoadMoreEnabled(false);
                            }
                        }else if(page == 1 && list.size()==0){
                        	noDataView.showNoData();
                        }else if(page>1 && list.size()==0){
                        	refresh.setLoadMoreEnabled(false);
                        }
                    }else if("-1".equals(respCode)){
                    	// Retries the same request with the same page number once the login
                    	// reports "success". Any other login status is handled as a failure.
                    	DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
                            @Override
                            public void secretSuccess(String loginStatus) {
                                if("success".equals(loginStatus)){
                                    getApplyData();
                                }else{
                                    onFailure(null, loginStatus);
                                }
                            }
                        });
                    }else{
                        // Any other code, or a parse failure below, ends the request as a failure
                        // does: the no-data view on page 1, else the footer and the page go back.
                        onFailure(null, respCode);
                    }
                }catch (Exception e){
                	// A parse error, or a missing data list that makes size() throw, lands here
                	// and ends the request as a failure.
                	onFailure(null, e.getMessage());
                }
            }
        });
	}
	
	//获取申请列表数据、ForRefresh
		private void getApplyDataOnRefresh(){
			HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
	        String url = NetConstant.GET_APPLY_LIST_NEW;
	        httpUtils.send(HttpRequest.HttpMethod.POST, url, getRequestParams(), new RequestCallBack<String>() {
	            @Override
	            public void onStart() {
	                super.onStart();
	                noDataView.reSet();
	            }
				
				@Override
				public void onFailure(HttpException arg0, String arg1) {
					// Any failure here shows the no-data view and stops the header spinner,
					// whatever page is.
					noDataView.showNoData();
					refresh.refreshComplete();
				}
				
				@Override
	            public void onSuccess(ResponseInfo<String> arg0) {
	                try {
	                    ResponseList<OrderDTO> result = ResponseList.fromJson(arg0.result, OrderDTO.class);
	                    String respCode = result.getRespCode();
	                    if("1".equals(respCode)){
	                        List<OrderDTO> list = result.getDataResult();
	                        lists.addAll(list);
	                        // Closes the header spinner on every code-1 response, before the rows
	                        // are checked.
	                        refresh.refreshComplete();
	                        if(list.size()>0){
	                            adapter.notifyDataSetChanged();
	                            noDataView.hide();
	                            //满一页表示可能还有下一页
	                            if(list.size() == PAGE_COUNT){
	                                refresh.setLoadMoreEnabled(true);
	                            }else{
	                                refresh.setLoadMoreEnabled(false);
	                            }
	                        }else if(list.size()==0){
	                        	// page is 1 when this runs from onRefresh, so an empty result
	                        	// normally shows the no-data view.
	                        	if(page == 1){
	                        		noDataView.showNoData();
	                        	}else{
	                        		refresh.setLoadMoreEnabled(false);
	                        	}
	                        }
	                    }else if("-1".equals(respCode)){
	                    	DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
	                            @Override
	                            public void secretSuccess(String loginStatus) {
	                                if("success".equals(loginStatus)){
	                                    // Retries through this refresh variant so that the header
	                                    // spinner is still closed when it finishes.
	                                    getApplyDataOnRefresh();
	                                }else{
	                                    onFailure(null, loginStatus);
	                                }
	                            }
	                        });
	                    }else{
	                    	// Unknown codes fall back to the failure path, which shows the no-data
	                    	// view.
	                    	onFailure(null, respCode);
	                    }
	                }catch (Exception e){
	                	onFailure(null, e.getMessage());
	                }
	            }
	        });
		}
	
	/**
	 * Builds the POST body from the current page and titleText, so it must be called after page
	 * has been updated.
	 */
	private RequestParams getRequestParams(){
		RequestParams params = new RequestParams();
		params.addBodyParameter("pageNo", page+"");
		params.addBodyParameter("pageSize", PAGE_COUNT+"");
		//开铺请假
		if("开铺请假".equals(titleText)){
			// The same key is added twice, so this category asks for both BKP and CKP.
			params.addBodyParameter("typeCode", "BKP");
			params.addBodyParameter("typeCode", "CKP");
			return params;
		}
		//投诉服务
		if("投诉服务".equals(titleText)){
			params.addBodyParameter("typeCode", "JYTS");
			params.addBodyParameter("typeCode", "LZJB");
			return params;
		}
		//装修申请
		if("装修申请".equals(titleText)){
			params.addBodyParameter("typeCode", "ZX");
			return params;
		}
		//设施报修
		if("设施报修".equals(titleText)){
			params.addBodyParameter("typeCode", "SSBX");
			return params;
		}
		//停车管理
		if("停车管理".equals(titleText)){
			params.addBodyParameter("typeCode", "TCGL");
			return params;
		}
		//租赁服务
		if("租赁服务".equals(titleText)){
			// This category sends three typeCode values under one key.
			params.addBodyParameter("typeCode", "HTDQZZ");
			params.addBodyParameter("typeCode", "HTXY");
			params.addBodyParameter("typeCode", "ZMGH");
			return params;
		}
		//招商服务
		if("招商服务".equals(titleText)){
			params.addBodyParameter("typeCode", "ZSFW");
			return params;
		}
		//推广服务
		if("推广服务".equals(titleText)){
			params.addBodyParameter("typeCode", "TGFW");
			return params;
		}
		//有偿服务
		if("有偿服务".equals(titleText)){
			params.addBodyParameter("typeCode", "YCFW");
			return params;
		}
		// An unmatched title reaches here and sends only the paging fields.
		return params;
	}
		
}
