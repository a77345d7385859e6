/*
 * Hosts the search screen: a text box, a button that acts as cancel or search, and a container
 * that first shows HistoryFragment. The button label follows the text: it reads cancel while the
 * box is empty and search otherwise, and a click on it either closes the activity or saves the
 * keyword and swaps in a SearchFragment for it. The activity is registered with EventBus between
 * onCreate and onDestroy so messages with code 5 can fill the text box.
 */
package com.draretia.circle.page.search;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.base.GetMessage;
import com.draretia.circle.util.SPUtils;
import com.draretia.circle.widget.ClearEditText;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

public class SearchActivity extends BaseActivity implements GetMessage {
	@ViewInject(R.id.search_btn)
	private TextView search_btn;
	
	@ViewInject(R.id.edit)
	private ClearEditText eText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_search);
		// Registered here and unregistered in onDestroy; dropping either call would leave the
		// activity missing events or still registered after it is gone.
		EventBus.getDefault().register(this);
		initView();
		initData();
	}
	@Override  
	protected void onDestroy() {  
	    super.onDestroy();  
	    EventBus.getDefault().unregister(this);  
	}  
	/**
	 * 初始化view
	 */
	public void initView() {
		ViewUtils.inject(this);
		eText.setmTextChange(new ClearEditText.TextChange() {
			
			@Override
			public void change(CharSequence text, int start, int before, int count) {
				// The button label is the only state that decides what a click does, so it must be
				// updated on every text change.
				if (TextUtils.isEmpty(text)) {
					search_btn.setText("取消");
				} else {
					search_btn.setText("搜索");
				}
			}
		});
	}
	@SuppressLint("NewApi")
	public void initData(){
			FragmentTransaction fragmentTransaction = this
					.getFragmentManager().beginTransaction();
			fragmentTransaction
					.replace(R.id.fragmentContainer, new HistoryFragment()).commit();
	    }

	@OnClick({ R.id.search_btn})
	@SuppressLint("NewApi") public  void onClick(View v){
		switch(v.getId()){
		case R.id.search_btn:
			// The label is compared to the cancel text, so changing either string would break this
			// check.
			if("取消".equals(search_btn.getText().toString())){
				finish();
				return;
			}
			String keyword = eText.getText().toString();
			// Saved before the fragment swap, so the history holds the keyword the next time
			// HistoryFragment loads it.
			save(keyword);
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.fragmentContainer,SearchFragment.newInstance(keyword)).commit();
			break;
		}
	}
	// 已存在则不重复保存，否则加到历史记录最前面
	private void save(String keyword){
		  // With "b,a," stored, saving "c" writes "c,b,a,", while saving "b" returns early and
		  // leaves the order unchanged.
		  String save_Str = (String) SPUtils.get(this, "history", "");
	        String[] hisArrays = save_Str.split(",");
	        for (int i = 0; i < hisArrays.length; i++)
	        {
	        	if(hisArrays[i].equals(keyword)) return;
	        }
			SPUtils.put(this, "history", keyword + "," + save_Str);
	      }
	@Override
	public void onEventMainThread(Message event) {
		switch (event.what) {
		case 5:
			// event.obj is cast to String, so any sender using code 5 must put a String in it.
			eText.setText((String)event.obj);
			break;
		}
	}

	}
