/*
 * Fragment shown when the user has no e-account yet; tapping its image opens OpenAccountActivity
 * with the string extra "flag" set to "0".
 */
package com.draretia.circle.page.ebank;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draretia.circle.R;
import com.draretia.circle.util.IntentUtil;

import org.apache.http.message.BasicNameValuePair;

/**
 * 我的账户：还没有e账户时显示，点击图片去开户。
 */
@SuppressLint("NewApi")
public class NoAccountFragment extends Fragment {

	/**
	 * Takes no arguments, and the fragment reads no bundle.
	 */
	public static NoAccountFragment newInstance() {
		return new NoAccountFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bank_noaccount_fragmen, container, false);
		view.findViewById(R.id.iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getActivity gives an Activity context, so IntentUtil starts the screen without
				// adding the new-task flag.
				IntentUtil.start_activity(getActivity(), OpenAccountActivity.class, new BasicNameValuePair("flag", "0"));
			}
		});
		return view;
	}
}
