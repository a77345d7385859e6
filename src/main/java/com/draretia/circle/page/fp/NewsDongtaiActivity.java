/*
 * Loads notifications in one POST at creation time and appends them to a list that backs the
 * adapter. The request filters by a fixed type value and by the stored store areas, and sends no
 * page number. The base class's getData hook is left empty, so all loading goes through
 * getNotifications. Tapping a row opens DetailActivity with that row's id.
 */
package com.draretia.circle.page.fp;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.google.gson.reflect.TypeToken;
import com.draretia.circle.R;
import com.draretia.circle.base.BaseListActivity;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.Notification;
import com.draretia.circle.page.detail.DetailActivity;
import com.draretia.circle.util.GsonUtil;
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

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

public class NewsDongtaiActivity extends BaseListActivity {

	@ViewInject(R.id.title)
	private TextView title;
	@ViewInject(R.id.can_content_view)
	private ListView can_content_view;

	private CommonAdapter<Notification> noiAdapter;
	/**
	 * The list is created at declaration, so the adapter and the click handler share the same
	 * object from the start. Rows are only ever appended to it.
	 */
	private List<Notification> noiList = new ArrayList<Notification>();
	private NoDataView noDataView;
	
	@ViewInject(R.id.refresh)
	private CanRefreshLayout refresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.property_notification_layout);
		ViewUtils.inject(this);
		initView();
		getNotifications();
	}
	
	private void initView(){
		noDataView = new NoDataView(findViewById(R.id.nodata));
		// Passing this as the load-more listener compiles only because a supertype, through
		// BaseListActivity, implements the layout's load-more listener interface.
		refresh.setOnLoadMoreListener(this);
		// Only pull-down refresh is turned off here. Load-more keeps the layout's initial state
		// until a short response turns it off.
		refresh.setRefreshEnabled(false);
		title.setText("物业通知");
		noiAdapter = new CommonAdapter<Notification>(this, 
				noiList, R.layout.fp_notification_item) {
					
			@Override
			public void convert(ViewHolder helper, Notification item) {
			}
		};
		can_content_view.setAdapter(noiAdapter);
		can_content_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, 
					View view, int position, long id) {
				// The id goes as a string through "+ """, and the detail title is passed alongside
				// it as a second name-value pair.
				IntentUtil.start_activity(activity, DetailActivity.class, 
						new BasicNameValuePair("id", noiList.get(position).getId()+""), 
						new BasicNameValuePair("title", "通知详情")
						);
			}
		});
	}

	@OnClick(R.id.back)
	public void click(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}

	private void getNotifications() {
		HttpUtils httpUtils=XutilsHttpClient.getInstance(this);
		RequestParams params=new RequestParams();
		params.addBodyParameter("type", "gjtzgg");
		// areas is the "store_area" preference split on commas and sent as a JSON array. For
		// example, "a,b" is sent as ["a","b"].
		params.addBodyParameter("areas", GsonUtil.objectToJson(MyApp.sp.getString("store_area","").split(",")));
		httpUtils.send(HttpRequest.HttpMethod.POST, NetConstant.GET_NEWS_NOTI, params,new RequestCallBack<String>(){

            @Override
            public void onFailure(HttpException error, String msg) {
                noDataView.showNoData();
            }

            @Override
            public void onSuccess(ResponseInfo<String> response) {
                try {
                    JSONObject jb=new JSONObject(response.result);
                    // Here dataResult is read directly as an array, not as an object holding rows
                    // as on the paged screens.
                    String json=jb.getJSONArray("dataResult").toString();
                    List<Notification> list = GsonUtil.jsonToList(json, 
                            new TypeToken<List<Notification>>() {}.getType());
                    // A null or empty list shows the no-data view. Otherwise the rows are appended
                    // and the refresh container is made visible.
                    if(list!=null&&list.size()>0){
                    	noDataView.hide();
	                    noiList.addAll(list);
	                    noiAdapter.notifyDataSetChanged();
	                    refresh.setVisibility(View.VISIBLE);
	                    // Fewer than 15 rows turns load-more off. With 15 or more, its state is
	                    // left as it was.
	                    if(list.size() < 15){
		                    refresh.setLoadMoreEnabled(false);
	                    }
                    }else{
                    	noDataView.showNoData();
                    }
                } catch (Exception e) {
                    noDataView.showNoData();
                }
            }

        });
	}

    @Override
    public void getData() {
    }

}
