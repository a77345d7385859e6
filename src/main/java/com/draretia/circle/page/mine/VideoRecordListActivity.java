/*
 * Lists video records under the title "文件选择". Six empty placeholder items fill the list, and each
 * row shows the same fixed time text and default image. Tapping any row opens
 * RecordDetailActivity, and the back button finishes the activity.
 */
package com.draretia.circle.page.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class VideoRecordListActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.listview)
	private ListView mListView;
	
	@ViewInject(R.id.back)
	private TextView mBackBtn;
	
	@ViewInject(R.id.title)
	private TextView mTitle;
	
	
	/**
	 * Holds no data, so rows differ only by position, and convert ignores the item.
	 */
	class Item{
		
	}
	
	private List<Item> mDataList;
	private CommonAdapter<Item> mAdapter;
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_record_list);
		ViewUtils.inject(this);
		initView();
	}

	private void initView() {
		mTitle.setText("文件选择");
		mContext=this;
		mBackBtn.setVisibility(View.VISIBLE);
		mBackBtn.setOnClickListener(this);
		mDataList=new ArrayList<VideoRecordListActivity.Item>();
		// Each row binds the same text and drawable whatever its item.
		mAdapter=new CommonAdapter<VideoRecordListActivity.Item>(mContext, mDataList, R.layout.list_item_video_record) {
			@Override
			public void convert(ViewHolder helper, Item item) {
				helper.setText(R.id.record_time,"2016-04-13 10:36:22");
				helper.setImageResource(R.id.image,R.drawable.default_attach);
			}
		};
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				mDataList.get(position);
				// The intent carries no extras, so the detail screen is not told which row was
				// tapped.
				Intent intent=new Intent(mContext,RecordDetailActivity.class);
				startActivity(intent);
			}
		});
		//测试数据
		for(int i=0;i<6;i++){
			mDataList.add(new Item());
		}
		// Rows are added after the adapter is attached, so this call is needed for the list to
		// show them.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// Only the back id is handled; other clicks fall to default and do nothing.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}

}
