/*
 * Displays a notification or news detail page in a WebView, choosing the base URL from the "title"
 * extra and appending the "id" extra. A no-data view stays up until loading reaches 50%. At that
 * point the progress callback posts an EmptyMsg through EventBus. This activity is registered in
 * onCreate and unregistered in onDestroy, and it handles that message on the main thread by hiding
 * the no-data view and showing the WebView.
 */
package com.draretia.circle.page.detail;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.entity.EmptyMsg;
import com.draretia.circle.widget.NoDataView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;
import com.draretia.circle.common.NetConstant;

@SuppressLint("NewApi") public class DetailActivity extends BaseActivity implements OnLayoutChangeListener {
	@ViewInject(R.id.root) private LinearLayout root;
	@ViewInject(R.id.webView) private WebView wv;
	@ViewInject(R.id.tv_title) private TextView tv_title;
	@ViewInject(R.id.noData) private View noData;
	private NoDataView ndv;
	/**
	 * Stays true until the first progress report of 50 or more, so EmptyMsg is posted at most once
	 * per activity.
	 */
	private boolean stop = true;
	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the page starts loading so the EmptyMsg posted from the progress
		// callback is received.
		EventBus.getDefault().register(this);
		setContentView(R.layout.detail_layout);
		ViewUtils.inject(this);
		String titleText = getIntent().getStringExtra("title");
		tv_title.setText(titleText);
		ndv = new NoDataView(noData);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setAppCacheEnabled(true);
		wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		wv.getSettings().setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
		String id = getIntent().getStringExtra("id");
		
		String url=null;
		// The title doubles as the page-type key and must match one of these two strings exactly.
		if("通知详情".equals(titleText))url=NetConstant.NOTIFICATION_DETAIL;
		if("新闻详情".equals(titleText))url=NetConstant.NEWS_DETAIL;
		
		wv.loadUrl(url+id);
		
		wv.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				// For example, progress 30 does nothing, 60 posts once and clears stop, and later
				// reports of 80 or 100 post nothing.
				if(stop) if (newProgress >= 50) {
					EventBus.getDefault().post(new EmptyMsg());
					stop=false;
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	};
	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	/**
	 * EventBus calls this on the main thread, so it can change views directly.
	 */
	public void onEventMainThread(EmptyMsg event) {
		ndv.hide();
		wv.setVisibility(View.VISIBLE);
	}
	
	@Override protected void onResume() {
		super.onResume();
		root.addOnLayoutChangeListener(this);
	}
	@Override
	public void onLayoutChange(View v, int left, int top, int right,
			int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
	}
	/**
	 * Only the back id is handled, and it closes the screen.
	 */
	@OnClick(R.id.back) public void click(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}
}
