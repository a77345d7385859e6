/*
 * Loads notifications from the server a page at a time by POST and shows their title and date in a
 * list that grows when the user pulls up. Each onResume resets page to 1, clears noiList and
 * requests the first page, and each pull-up raises page and requests the next one. Both callbacks
 * first end the footer's loading state. A failed later page rolls page back and keeps the rows
 * already shown. The size of each response decides whether pulling up stays enabled, and tapping a
 * row opens DetailActivity with its id.
 */
package com.draretia.circle.page.fp;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.canyinghao.canrefresh.classic.ClassicRefreshView;
import com.google.gson.reflect.TypeToken;
import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.Notification;
import com.draretia.circle.page.detail.DetailActivity;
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

public class NotificationActivity extends BaseActivity implements CanRefreshLayout.OnLoadMoreListener{
	
    @ViewInject(R.id.title)
    private TextView title;
    private CommonAdapter<Notification> adapter;
    private List<Notification> noiList;
    @ViewInject(R.id.can_content_view)
    private ListView listview;
    @ViewInject(R.id.refresh)
    private CanRefreshLayout refresh;
    /**
     * One-based page number. It is reset to 1 on each resume, raised on each pull-up and lowered
     * again when a later page fails.
     */
    private int page = 1;
    private NoDataView ndv;
    /**
     * Rows per request. A response of exactly this size keeps load-more available.
     */
    private int PAGE_COUNT = 15;
    @ViewInject(R.id.can_refresh_footer) private ClassicRefreshView refreshFooter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.property_notification_layout);
        ViewUtils.inject(this);
        
        initView();
    }

    private void initView() {
    	
    	// Load-more stays off until a full page has arrived, so nothing can trigger paging before
    	// the first response.
    	refresh.setRefreshEnabled(false);
    	refresh.setLoadMoreEnabled(false);
    	refresh.setOnLoadMoreListener(this);
    	refreshFooter.setPullStr("上拉加载");
    	refreshFooter.setRefreshingStr("正在加载");
    	refreshFooter.setReleaseStr("释放加载");

        noiList = new ArrayList<Notification>();
        title.setText("通知");
        ndv=new NoDataView(findViewById(R.id.nodata));
        adapter = new CommonAdapter<Notification>(this, noiList, R.layout.fp_noti_item) {
            @Override
            public void convert(ViewHolder helper, Notification item) {
                helper.setText(R.id.tv_title, item.getTitle());
                // The date shown is the creation date when it is non-empty, otherwise the
                // modification date.
                if(!TextUtils.isEmpty(item.getCreateDate_())){
                	helper.setText(R.id.tv_time, item.getCreateDate_());
                }else{
                	helper.setText(R.id.tv_time, item.getModifyDate_());
                }
            }
        };
        
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(activity, DetailActivity.class);
                // The position indexes noiList directly, which is the same list object the adapter
                // was built over.
                intent.putExtra("id",noiList.get(position).getId());
                intent.putExtra("title","通知详情");
                startActivity(intent);
            }
            
        });
    }

    @OnClick(R.id.back)
    public void click(View v){
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the screen starts again from page 1 with an empty list, so the first
        // page is never appended twice.
        page=1;
        noiList.clear();
        adapter.notifyDataSetChanged();
        getNotifications();
    }

    @Override
	public void onLoadMore() {
		// The page number goes up before the request. For example, a pull-up after page 1 asks for
		// page 2.
		page++;
		getNotifications();
	}

    private void getNotifications() {
        RequestParams params=new RequestParams();
        params.addBodyParameter("page", page+"");
        params.addBodyParameter("rows", PAGE_COUNT+"");
        String url = NetConstant.NOTI;
        HttpUtils httpUtils=XutilsHttpClient.getInstance(this);
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params,new RequestCallBack<String>(){
            
            @Override
            public void onFailure(HttpException error, String msg) {
                // This runs first in both callbacks, so the footer leaves its loading state
                // whatever the outcome.
                refresh.loadMoreComplete();
                // 上拉的这一页没取到: 下次上拉还取它, 已有的行留着
                if (page > 1) {
                    // For example, if page 2 fails, page goes back to 1, so the next pull-up asks
                    // for page 2 again.
                    page--;
                    return;
                }
                // Only a failed first page reaches this line and shows the no-data view.
                ndv.showNoData();
            }

            @Override
            public void onSuccess(ResponseInfo<String> response) {
                refresh.loadMoreComplete();
                try {
                	JSONObject jb = new JSONObject(response.result);
                    String respCode=jb.getString("respCode");
                    // Only respCode "1" is treated as data. Any other code or a parse exception
                    // shows the no-data view.
                    if ("1".equals(respCode)) {
                    	String json=jb.getJSONObject("dataResult").getJSONArray("rows").toString();
                        List<Notification>list = GsonUtil.jsonToList(json, 
                                new TypeToken<List<Notification>>() {}.getType());
                        noiList.addAll(list);
                        if(list.size()>0){
                        	adapter.notifyDataSetChanged();
                            ndv.hide();
                            
                        	// Fifteen rows keep load-more on. A shorter page, such as 6 rows, is
                        	// treated as the last one.
                        	if(list.size() == PAGE_COUNT){
                        		refresh.setLoadMoreEnabled(true);
                        	}else {
                        		refresh.setLoadMoreEnabled(false);
                        	}
                        }else if(list.size() == 0){
                        	ndv.showNoData();
                        	refresh.setLoadMoreEnabled(false);
                        }
                    }else{
                    	ndv.showNoData();
                    }
                } catch (Exception e) {
                	ndv.showNoData();
                }
            }

        });
    }

}
