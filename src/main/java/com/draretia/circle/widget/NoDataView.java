/*
 * Switches a placeholder between a loading indicator and a no-data message, or hides the whole
 * placeholder. Both children are looked up once by id; if either is missing, only the other child
 * and the root change.
 */
package com.draretia.circle.widget;

import android.view.View;

import com.draretia.circle.R;

/**
 * 包装一个“加载中/暂无数据”占位视图（通常是include进来的no_data_layout）。
 * reSet：显示加载中；showNoData：显示暂无数据；hide：整体隐藏，露出内容。
 */
public class NoDataView {

	private final View root;
	private final View loading;
	private final View noData;

	public NoDataView(View root) {
		this.root = root;
		this.loading = root.findViewById(R.id.ll_loading);
		this.noData = root.findViewById(R.id.tv_noData);
	}

	public void reSet() {
		show(true);
	}

	public void showNoData() {
		show(false);
	}

	public void hide() {
		root.setVisibility(View.GONE);
	}

	private void show(boolean isLoading) {
		root.setVisibility(View.VISIBLE);
		if (loading != null) {
			loading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		}
		if (noData != null) {
			noData.setVisibility(isLoading ? View.GONE : View.VISIBLE);
		}
	}
}
