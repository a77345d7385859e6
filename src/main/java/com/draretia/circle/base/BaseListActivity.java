/*
 * Paged list screens: each load-more callback advances pageNo by one and then asks the subclass to
 * fetch that page.
 */
package com.draretia.circle.base;

import com.canyinghao.canrefresh.CanRefreshLayout;

/**
 * 分页列表页面：pageNo 从 1 开始，上拉加载下一页。
 */
public abstract class BaseListActivity extends BaseActivity implements CanRefreshLayout.OnLoadMoreListener {

	protected int pageNo = 1;

	/** 按当前 pageNo 请求数据 */
	public abstract void getData();

	@Override
	public void onLoadMore() {
		pageNo++;
		getData();
	}
}
