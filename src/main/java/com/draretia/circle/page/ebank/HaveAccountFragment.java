/*
 * Shows an already-opened account as a one-row list. newInstance stores the AccountQuery in the
 * arguments bundle, and onActivityCreated reads it back and wraps it in a single-element list. A
 * CommonAdapter then fills in only the account number. Tapping the row opens OpenAccountActivity
 * with flag "1", which there selects the account-query page.
 */
package com.draretia.circle.page.ebank;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.draretia.circle.R;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.AccountQuery;
import com.draretia.circle.util.IntentUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

@SuppressLint("NewApi")
public class HaveAccountFragment extends Fragment {

	private CanRefreshLayout refresh;
	private ListView can_content_view;
	private AccountQuery account;
	
	/**
	 * The account travels through setArguments, which the framework restores when it re-creates
	 * the fragment. For this reason AccountQuery must be Serializable.
	 */
	public static HaveAccountFragment newInstance(AccountQuery account){
		HaveAccountFragment fragment = new HaveAccountFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("account", account);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so layout params from the container are not applied to the
		// root view.
		return inflater.inflate(R.layout.can_refresh_layout,null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		account = (AccountQuery) getArguments().getSerializable("account");
		refresh = (CanRefreshLayout) getView().findViewById(R.id.refresh);
		can_content_view = (ListView) getView().findViewById(R.id.can_content_view);
		// Pull-to-refresh and load-more are both switched off because the list only ever holds the
		// one account passed in.
		refresh.setRefreshEnabled(false);
		refresh.setLoadMoreEnabled(false);
		List<AccountQuery> list = new ArrayList<AccountQuery>();
		list.add(account);
		can_content_view.setAdapter(new CommonAdapter<AccountQuery>(getActivity(), list, R.layout.bank_account_item) {
			
			@Override
			public void convert(ViewHolder helper, AccountQuery item) {
				helper.setText(R.id.account_num, item.getAccount());
			}
		});
		
		can_content_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position is ignored since the list never has more than one row.
				IntentUtil.start_activity(getActivity(), OpenAccountActivity.class,new BasicNameValuePair("flag", "1"));	
			}
		});
	}
}
