/*
 * Shows a static finance menu whose items xUtils binds to one click handler after injection in
 * onCreateView. Every listed item shows the same "function developing" toast.
 */
package com.draretia.circle.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draretia.circle.R;
import com.draretia.circle.util.CommonUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class FinanceFragment extends Fragment{
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_finance,null);
		// ViewUtils.inject also binds the @OnClick method below; without it no item responds to
		// taps.
		ViewUtils.inject(this, view);
		return view;
	}
	
	@OnClick({ R.id.tv_touzhi, R.id.tv_zhangkuan, R.id.tv_liushuidai,
		R.id.tv_shangpudai, R.id.tv_shangquandai, R.id.tv_jinrong,
		R.id.tv_zhujindai,R.id.tv_touzhi})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_touzhi:
		case R.id.tv_zhangkuan:
		case R.id.tv_liushuidai:
		case R.id.tv_shangpudai:
		case R.id.tv_shangquandai:
		case R.id.tv_jinrong:
		case R.id.tv_zhujindai:
			// All listed menu items share this branch, so each tap shows only the
			// feature-in-development message.
			CommonUtils.showToast(getActivity(), getString(R.string.function_develeping));
			break;
		default:
			break;
		}
	}
	
}
