/*
 * Lists chat contacts page by page and opens a chat with the one tapped. onCreate injects views,
 * sets up mAdapter over friendList, and then calls getData. getData POSTs pageNo to
 * GETFRIENDS_CHAT and appends the parsed Friend list. A page of 15 or more switches load-more on,
 * and the refresh layout then reports pull-ups to onLoadMore. Failures and empty results switch
 * between the list and a no-data view. friendList is read by both the adapter and the click
 * handler, and this code only appends to it.
 */
package com.draretia.circle.library.chat;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.google.gson.reflect.TypeToken;
import com.draretia.circle.R;
import com.draretia.circle.base.BaseListActivity;
import com.draretia.circle.base.GetMessage;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.Friend;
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
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import com.draretia.circle.common.NetConstant;

public class FriendListActivity extends BaseListActivity implements GetMessage {

    @ViewInject(R.id.title)
    private TextView title;
    @ViewInject(R.id.refresh)
    private CanRefreshLayout refresh;
    @ViewInject(R.id.can_content_view)
    private ListView can_content_view;
    /**
     * Backing rows for mAdapter and the index source for item clicks; getData appends each loaded
     * page here.
     */
    private List<Friend> friendList = new ArrayList<>();
    private CommonAdapter<Friend> mAdapter;

    /**
     * Wraps the nodata view; it is shown when the first page fails or comes back empty, and hidden
     * once a page has rows.
     */
    private NoDataView noDataView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.property_notification_layout);
        // Injection must follow setContentView, because the @ViewInject fields are looked up in
        // the layout just set; initView then needs them to be non-null.
        ViewUtils.inject(this);
        initView();
        setListener();
        initData();
    }

    private void initView() {
        noDataView = new NoDataView(findViewById(R.id.nodata));
        refresh.setOnLoadMoreListener(this);
        // Pull-to-refresh stays off for good. Load-more starts off and is switched on only by
        // getData after a full page.
        refresh.setRefreshEnabled(false);
        refresh.setLoadMoreEnabled(false);
        title.setText("客服列表");
        mAdapter = new CommonAdapter<Friend>(FriendListActivity.this, friendList, R.layout.message_list_item) {
            @Override
            public void convert(ViewHolder helper, Friend item) {
                // The friend's name goes in the title slot, the date slot is cleared, and a count
                // of 0 shows as an empty string.
                helper.setText(R.id.messageType, item.getName());
                helper.setText(R.id.showDate, "");
                // A non-zero count is passed to the helper together with the colour string
                // "#FB4A46".
                helper.setText(R.id.showContent,
                        item.getCount() == 0 ? "" : String.valueOf(item.getCount()),
                        "#FB4A46");
            }
        };
        can_content_view.setAdapter(mAdapter);
    }


    private void setListener() {
        can_content_view.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg2 is the row position and indexes friendList directly. The friend's name is
                // passed to ChatActivity as the "toUser" extra.
                IntentUtil.start_activity(FriendListActivity.this, ChatActivity.class, new BasicNameValuePair("toUser", friendList.get(arg2).getName()));
            }
        });
    }

    private void initData() {
        getData();
    }

    @OnClick({R.id.back})
    public void click(View v) {
        // Only the back button is bound; it closes this screen.
        switch (v.getId()) {
            case R.id.back:
                FriendListActivity.this.finish();
                break;
        }
    }

    @Override
    public void onLoadMore() {
        // The refresh layout's loading state is ended before the base class handles the load-more.
        refresh.loadMoreComplete();
        super.onLoadMore();
    }

    @Override
    public void getData() {
        // The request body carries only pageNo, sent as a decimal string.
        RequestParams params = new RequestParams("UTF-8");
        params.addBodyParameter("pageNo", pageNo + "");
        HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
        httpUtils.send(HttpRequest.HttpMethod.POST,
                NetConstant.GETFRIENDS_CHAT,
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        // The error message is logged whichever branch follows.
                        LogUtils.e(arg1);
                        // 上拉的这一页没取到: 结束加载, 下次上拉还取它, 已有的行留着
                        if (pageNo > 1) {
                            pageNo--;
                            refresh.loadMoreComplete();
                            return;
                        }
                        noDataView.showNoData();
                    }

                    @Override
                    public void onSuccess(final ResponseInfo<String> arg0) {
                        String result = arg0.result;
                        LogUtils.e(result);
                        // An empty response body changes nothing: the no-data view and the
                        // load-more state stay as they were.
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                // A TypeToken is used so Gson knows the element type of the
                                // generic List.
                                Type type = new TypeToken<List<Friend>>() {
                                }.getType();
                                List<Friend> friends = GsonUtil.jsonToList(arg0.result, type);

                                if (friends != null && friends.size() > 0) {
                                    noDataView.hide();
                                    // Example: a first page of 15 friends switches load-more on; a
                                    // second page of 7 switches it off, leaving 22 rows.
                                    friendList.addAll(friends);
                                    mAdapter.notifyDataSetChanged();
                                    refresh.setVisibility(View.VISIBLE);
                                    // A page shorter than 15 items is taken as the last one, and
                                    // load-more is switched off.
                                    // A full page switches it on, so the next page can be pulled up.
                                    if (friends.size() < 15) {
                                        refresh.setLoadMoreEnabled(false);
                                    } else {
                                        refresh.setLoadMoreEnabled(true);
                                    }
                                } else if (friendList.isEmpty()) {
                                    noDataView.showNoData();
                                } else {
                                    // An empty page after a full one: the last page was reached, and the list stays shown.
                                    refresh.setLoadMoreEnabled(false);
                                }
                            } catch (Exception e) {
                                // A parse failure shows the no-data view even when earlier pages
                                // are already listed.
                                noDataView.showNoData();
                            }

                        }
                    }
                });
    }


    /**
     * Only what 6 is handled; its obj must be a ChatMessage or the cast throws ClassCastException.
     * Other codes are ignored.
     */
    @Override
    public void onEventMainThread(Message msg) {
        switch (msg.what) {
            case 6:
                ChatMessage m = (ChatMessage) msg.obj;
                switch (m.getMessageType()) {
                    default:
                        break;
                }
                break;
        }
    }

}
