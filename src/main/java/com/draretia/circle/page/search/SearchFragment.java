/*
 * Fetches search results for one keyword and lists them with the keyword highlighted in their
 * title and message. getData posts page 1 with the keyword to NetConstant.SEARCH, reads respCode
 * and the dataResult array, and appends any results to listAll. On failure or respCode "-1" it
 * calls DownloadUtils.secretLogin and calls getData again if that reports success. Pull-to-refresh
 * is disabled, and load-more only ends its own animation. Tapping a row opens DetailActivity with
 * the row's message id and title.
 */
package com.draretia.circle.page.search;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.google.gson.reflect.TypeToken;
import com.draretia.circle.R;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.SearchResult;
import com.draretia.circle.page.detail.DetailActivity;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.DownloadUtils;
import com.draretia.circle.util.GsonUtil;
import com.draretia.circle.util.IntentUtil;
import com.draretia.circle.util.NetUtils;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

@SuppressLint("NewApi") public class SearchFragment extends Fragment implements CanRefreshLayout.OnRefreshListener,
		CanRefreshLayout.OnLoadMoreListener {
	@ViewInject(R.id.refresh)
	private CanRefreshLayout refresh;
	@ViewInject(R.id.can_content_view)
	private ListView can_content_view;
	private CommonAdapter<SearchResult> mAdapter;
	private List<SearchResult> listAll;
	private NoDataView noDataView;
	/**
	 * A page with fewer results than this turns off load-more.
	 */
	private static final int PAGE_COUNT = 10;
	/**
	   * 请求失败后重新登录的次数
	   */
	  private int count = 0;
	  private String keyword;
	  /**
	   * The keyword goes into the arguments Bundle so it can be read back in onCreate, which falls
	   * back to "" when it is missing.
	   */
	  public static SearchFragment newInstance(String keyword) {  
	    SearchFragment pageFragment = new SearchFragment();  
	    Bundle bundle = new Bundle();  
	    bundle.putString("keyword", keyword);  
	    pageFragment.setArguments(bundle);  
	    return pageFragment;  
	  }  
	  @Override  
	  public void onCreate(Bundle savedInstanceState) {  
	    super.onCreate(savedInstanceState);  
	    keyword = getArguments().getString("keyword","");  
	  }  
	  @SuppressLint("InflateParams") @Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
	        View view = inflater.inflate(R.layout.search_result_layout, null);  
 	        ViewUtils.inject(this, view);  	  
	        refresh.setOnLoadMoreListener(this);
			// Only load-more is wired; onRefresh is left empty because refreshing is turned off
			// here.
			refresh.setRefreshEnabled(false);
			refresh.setStyle(0, 0);
			noDataView = new NoDataView(view.findViewById(R.id.nodata));
	        initData();
	        return view;  
	    }  
    private void initData() {
		listAll = new ArrayList<SearchResult>();
		
		mAdapter = new CommonAdapter<SearchResult>(getActivity(), listAll, R.layout.search_result_item) {

			@Override
			public void convert(ViewHolder helper, final SearchResult item) {
				// CommonUtils.highlight gets the raw text and the keyword, and its result is set
				// as the row text.
				helper.setText(R.id.title, CommonUtils.highlight(item.getTitle(), keyword));
				helper.setText(R.id.content, CommonUtils.highlight(item.getMessage(), keyword));
				helper.setText(R.id.time, item.getDate());
			}
		};  
		can_content_view.setAdapter(mAdapter);
		can_content_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The numeric message id is turned into a string with +"" to fit the name-value
				// pair.
				IntentUtil.start_activity(getActivity(), DetailActivity.class, new BasicNameValuePair("id",listAll.get(position).getMessageId()+""),new BasicNameValuePair("title",listAll.get(position).getTitle()));
			}
		});
		getData();
	}
	  private void getData(){
		    HttpUtils http = XutilsHttpClient.getInstance(getActivity());
		    RequestParams rp = new RequestParams();
		    // The page number is fixed at 1, so each call asks for the first page again.
		    rp.addBodyParameter("pageNo", "1");
	 	    rp.addBodyParameter("keyWord", keyword);
		   http.send(HttpRequest.HttpMethod.POST,
				   NetConstant.SEARCH,
				   rp,
				   new RequestCallBack<String>() {
					   @Override
					   public void onFailure(HttpException error, String msg) {
						   // The no-data view is shown right away, even when a retry follows.
						   noDataView.showNoData();
						   // The check comes before the increment, so failures start at most two
						   // re-logins, and count only grows when a re-login succeeds.
						   if(count<2 && NetUtils.isConnected(getActivity())){
							   DownloadUtils.secretLogin(getActivity(), new DownloadUtils.OnSecretSuccess() {
								
								@Override
								public void secretSuccess(String result) {
									if("success".equals(result)){
										count++;
									    getData();
									}
								}
							});
						   
					   }
					   }
					   @Override
					   public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								JSONObject jb = new JSONObject(responseInfo.result);
								// dataResult is read before respCode, so a reply without that
								// array throws, and the catch below shows the no-data view.
								String json = jb.getJSONArray("dataResult").toString();
								String respCode = jb.getString("respCode");
								if("1".equals(respCode)){
									List<SearchResult> list = GsonUtil.jsonToList(
											json, new TypeToken<List<SearchResult>>() {
											}.getType());				
									// Results are appended to listAll, not swapped in, so a
									// retried call that succeeds adds to whatever is already
									// listed.
									if(list != null && list.size()>0){
										noDataView.hide();
										listAll.addAll(list);
										refresh.setVisibility(View.VISIBLE);
										// With 7 results, 7 < 10 turns off load-more; with exactly
										// 10 it stays on.
										if(list.size() <PAGE_COUNT){
											refresh.setLoadMoreEnabled(false);
										}
									}else
										noDataView.showNoData();
									mAdapter.notifyDataSetChanged();
								}else if("-1".equals(respCode)){
									DownloadUtils.secretLogin(getActivity(), new DownloadUtils.OnSecretSuccess() {
										
										@Override
										public void secretSuccess(String result) {
											if("success".equals(result)){
											   getData();
											}
										}
									});
									
								}
							} catch (Exception e) {
								noDataView.showNoData();
							}
					   }
		   });

	  }
	@Override
	public void onRefresh() {
	}
	@Override
	public void onLoadMore() {
		// Only ends the load-more animation, since no further page is requested.
		refresh.loadMoreComplete();
   }
}
