/*
 * Loads news from the server a page at a time by POST and shows it in a list that grows when the
 * user pulls up. initView builds the adapter over newsList and starts with both pull-down refresh
 * and load-more turned off. Each onResume sets page back to 1, empties the list and asks for the
 * first page. Each pull-up raises page and asks for the next one, and getNews appends what comes
 * back. The size of each response decides whether pulling up stays enabled, and tapping a row
 * opens DetailActivity with that row's id.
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
import com.draretia.circle.entity.News;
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

public class NewsActivity extends BaseActivity implements CanRefreshLayout.OnLoadMoreListener{

    @ViewInject(R.id.title)
    private TextView title;
    private CommonAdapter<News> adapter;
    private List<News> newsList;
    @ViewInject(R.id.can_content_view)
    private ListView listview;
    @ViewInject(R.id.refresh)
    private CanRefreshLayout refresh;
    @ViewInject(R.id.can_refresh_footer) private ClassicRefreshView refreshFooter;
    /**
     * One-based page number sent with every request. It is reset to 1 on each resume and raised by
     * one for each load-more.
     */
    private int page = 1;
    /**
     * Rows asked for per page. A response with exactly this many rows is read as a sign that more
     * pages may follow.
     */
    private int PAGE_COUNT = 15;
    private NoDataView ndv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.property_notification_layout);
        ViewUtils.inject(this);

        initView();
    }

    private void initView() {

        // Pull-down refresh stays off for good. Load-more starts off and is only turned on after a
        // full page arrives, so no pull-up can fire before any rows exist.
        refresh.setRefreshEnabled(false);
        refresh.setLoadMoreEnabled(false);
        refresh.setOnLoadMoreListener(this);
        refreshFooter.setPullStr("上拉加载");
        refreshFooter.setRefreshingStr("正在加载");
        refreshFooter.setReleaseStr("释放加载");

        // This list backs the adapter and the click handler. It is created once here and after
        // that is only cleared or appended to.
        newsList = new ArrayList<News>();
        ndv=new NoDataView(findViewById(R.id.nodata));
        title.setText("新闻");
        adapter = new CommonAdapter<News>(this, newsList, R.layout.fp_news_item) {
            @Override
            public void convert(ViewHolder helper, News item) {
                helper.setText(R.id.tv_title, item.getTitle());
                // The time field shows the creation date when it is non-empty and otherwise falls
                // back to the modification date.
                if(!TextUtils.isEmpty(item.getCreateDate_())){
                    helper.setText(R.id.tv_time, item.getCreateDate_());
                }else{
                    helper.setText(R.id.tv_time, item.getModifyDate_());
                }

                helper.setText(R.id.tv_brief, item.getSynopsis());
                // The image URL is NetConstant.PICTURE_URL followed by the item's icon path.
                helper.setImageByUrl(R.id.image, NetConstant.PICTURE_URL+item.getIcon());
            }
        };

        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(activity, DetailActivity.class);
                // The position indexes newsList directly. This works because the adapter was built
                // over this same list object, which is only cleared and appended to, never
                // reassigned.
                intent.putExtra("id",newsList.get(position).getId());
                intent.putExtra("title","新闻详情");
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
        // onResume runs after onCreate and again each time the screen comes back to the front, so
        // the list is rebuilt from page 1 every time. Clearing and notifying before the request
        // stops old rows from showing, and stops page 1 from being appended a second time.
        page=1;
        newsList.clear();
        adapter.notifyDataSetChanged();
        getNews();
    }

    @Override
    public void onLoadMore() {
        // The page number goes up before the request, so getNews asks for the next page. For
        // example, after a first page of 15 rows, a pull-up requests page 2.
        page++;
        getNews();
    }

    /**
     * Sends page and rows as string body parameters. On respCode "1", the callback turns
     * dataResult.rows into News objects and appends them to newsList.
     */
    private void getNews() {
        RequestParams params=new RequestParams();
        params.addBodyParameter("page", page+"");
        params.addBodyParameter("rows", PAGE_COUNT+"");
        String url = NetConstant.NEWS;
        HttpUtils httpUtils=XutilsHttpClient.getInstance(this);
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>(){

            @Override
            public void onFailure(HttpException error, String msg) {
                ndv.showNoData();
            }

            @Override
            public void onSuccess(ResponseInfo<String> response) {
                try {
                    JSONObject jb=new JSONObject(response.result);
                    String respCode=jb.getString("respCode");
                    // Only respCode "1" counts as success. Any other code, a network failure or an
                    // exception while parsing shows the no-data view instead.
                    if ("1".equals(respCode)) {
                        String json=jb.getJSONObject("dataResult").getJSONArray("rows").toString();
                        List<News>list = GsonUtil.jsonToList(json, new TypeToken<List<News>>() {}.getType());
                        // Rows are appended before the size check, so the list grows whenever rows
                        // arrive, whichever branch runs next.
                        newsList.addAll(list);
                        if(list.size()>0){
                            ndv.hide();
                            adapter.notifyDataSetChanged();
                            // Only a full page keeps load-more on. For example, 15 rows leave it
                            // enabled, while 9 rows mark the last page and turn it off.
                            if(list.size() == PAGE_COUNT){
                                refresh.setLoadMoreEnabled(true);
                            }else {
                                refresh.setLoadMoreEnabled(false);
                            }
                        }else if(list.size() == 0){
                            ndv.showNoData();
                            refresh.setLoadMoreEnabled(false);
                        }
                    }else {
                        ndv.showNoData();
                    }
                } catch (Exception e) {
                    ndv.showNoData();
                }
            }

        });
    }

}
