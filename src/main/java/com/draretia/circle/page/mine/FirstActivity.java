/*
 * Searches merchants by keyword with paged POST requests and lists the results; a tap opens
 * SecondActivity with the chosen User plus the storeId and memberId received in this activity's
 * intent. The search button resets to page 1, clears the list and disables itself, while load-more
 * raises page; both go through search, which reads the keyword from the input field each time. The
 * response callback appends the page, enables load-more only after a full page, shows the no-data
 * view for an empty first page, retries after a silent login when respCode is -1, and routes other
 * codes to onFailure.
 */
package com.draretia.circle.page.mine;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.canyinghao.canrefresh.classic.ClassicRefreshView;
import com.google.gson.reflect.TypeToken;
import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.User;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.DownloadUtils;
import com.draretia.circle.util.GsonUtil;
import com.draretia.circle.util.KeyBoardUtils;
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

public class FirstActivity extends BaseActivity implements CanRefreshLayout.OnLoadMoreListener {
	/**
	 * Static reference to the most recently created instance, used as the context for the item
	 * intent, the empty-keyword toast and the silent login.
	 */
	public static BaseActivity activity;
	@ViewInject(R.id.refresh)
	private CanRefreshLayout refresh;
	@ViewInject(R.id.can_refresh_footer)
	private ClassicRefreshView refreshFooter;
	@ViewInject(R.id.et_input)
	private EditText et_input;
	@ViewInject(R.id.can_content_view)
	private ListView lv;
	@ViewInject(R.id.btn_search)
	private TextView btn_search;
	private List<User> list;
	private CommonAdapter<User> adapter;
	/**
	 * page is 1-based and sent as pageNo; PAGE_COUNT is both the pageSize sent and the row count
	 * that signals another page may exist.
	 */
	private int page = 1;
	private int PAGE_COUNT = 15;
	private NoDataView noData;
	private String storeId;
	private String memberId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first);
		ViewUtils.inject(this);
		activity = this;
		storeId = getIntent().getStringExtra("storeId");
		memberId = getIntent().getStringExtra("memberId");
		noData = new NoDataView(findViewById(R.id.noti_nodata));
		noData.hide();
		refresh.setRefreshEnabled(false);
		// Load-more stays off until a response returns exactly PAGE_COUNT rows.
		refresh.setLoadMoreEnabled(false);
		refresh.setOnLoadMoreListener(this);
		refreshFooter.setPullStr("上拉加载");
		refreshFooter.setRefreshingStr("正在加载");
		refreshFooter.setReleaseStr("释放加载");
		list = new ArrayList<User>();
		adapter = new CommonAdapter<User>(FirstActivity.this, list, R.layout.item) {
			@Override
			public void convert(ViewHolder holder, User item) {
				holder.setText(R.id.tv_name, "用户名称：" + item.merchant_name);
				holder.setText(R.id.tv_id, "真实姓名：" + item.getRealname());
				holder.setText(R.id.tv_phone, "商户电话：" + item.getPhone());
			}
		};
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Intent intent = new Intent(FirstActivity.activity, SecondActivity.class);
				intent.putExtra("", list.get(position));
				intent.putExtra("storeId", storeId);
				intent.putExtra("memberId", memberId);
				startActivity(intent);
			}
		});
	}

	@OnClick({ R.id.back, R.id.btn_search })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btn_search:
			// page must be 1 before search so onStart resets the no-data view; the button stays
			// disabled until success, failure or a parse error re-enables it.
			page = 1;
			list.clear();
			adapter.notifyDataSetChanged();
			btn_search.setEnabled(false);
			search();
			break;
		}
	}

	@Override
	public void onLoadMore() {
		// The keyword is read again from the field, so an edit made after the search is used for
		// later pages and their rows are appended to the earlier results.
		page++;
		search();
	}

	private void search() {
		KeyBoardUtils.closeKeyboard(et_input, this);
		String key = et_input.getText().toString();
		if (TextUtils.isEmpty(key)) {
			btn_search.setEnabled(true);
			CommonUtils.showToast(activity, "请输入要授权的商户的关键字");
		} else {
			HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
			RequestParams params = new RequestParams();
			params.addBodyParameter("pageNo", page + "");
			params.addBodyParameter("pageSize", PAGE_COUNT + "");
			params.addBodyParameter("keyword", key);
			httpUtils.send(HttpRequest.HttpMethod.POST, NetConstant.SEARCH_MERCHANT, params,
					new RequestCallBack<String>() {

						@Override
						public void onStart() {
							super.onStart();
							if (page == 1) {
								noData.reSet();
							}
						}

						@Override
						public void onFailure(HttpException arg0, String arg1) {
							btn_search.setEnabled(true);
							// If page 1 fails, the no-data view is hidden. If a later page fails,
							// the footer spinner is stopped and the page steps back, so the next
							// load-more asks for it again.
							if (page == 1) {
								noData.hide();
							} else {
								refresh.loadMoreComplete();
								page--;
							}
						}

						@Override
						public void onSuccess(ResponseInfo<String> arg0) {
							try {
								JSONObject jb = new JSONObject(arg0.result);
								// A missing respCode or dataResult throws, which the catch below
								// handles.
								String respCode = jb.getString("respCode");
								if ("1".equals(respCode)) {
									String jsonData = jb.getString("dataResult");
									List<User> pageList = GsonUtil.jsonToList(jsonData, new TypeToken<List<User>>() {
									}.getType());
									refresh.loadMoreComplete();
									list.addAll(pageList);
									if (pageList.size() > 0) {
										adapter.notifyDataSetChanged();
										noData.hide();
										// A full page means more may follow: with 30 matches,
										// pages 1 and 2 return 15 each and keep load-more on, and
										// page 3 returns 0, which turns it off in the last branch.
										if (pageList.size() == PAGE_COUNT) {
											refresh.setLoadMoreEnabled(true);
										} else {
											refresh.setLoadMoreEnabled(false);
										}
									} else if (page == 1 && pageList.size() == 0) {
										// Only an empty first page shows the no-data view.
										noData.showNoData();
									} else if (page > 1 && pageList.size() == 0) {
										refresh.setLoadMoreEnabled(false);
									}
									btn_search.setEnabled(true);
								} else if ("-1".equals(respCode)) {
									// 登录失效时先静默登录，成功后重新搜索
									DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {

										@Override
										public void secretSuccess(String success) {
											if ("success".equals(success)) {
												search();
											} else {
												// No retry runs: ends as a failed request, which re-enables it.
												onFailure(null, success);
											}
										}
									});
								} else {
									// Any other code goes through onFailure, with respCode as its
									// message.
									onFailure(null, respCode);
								}
							} catch (Exception e) {
								// A parse error shows the no-data view on any page and, unlike
								// onFailure, does not step page back.
								btn_search.setEnabled(true);
								noData.showNoData();
							}
						}
					});
		}
	}
}
