/*
 * Lists up to twelve captured pictures from a folder under the SD card root, whose relative path
 * arrives as the captureSavePath extra, and lets the user open one, delete one, or delete all of
 * them. initView fills dataList through addToList and builds the grid adapter over that same list,
 * so later clears and reloads followed by notifyDataSetChanged redraw the grid. A tap opens
 * BigImageActivity with the file path, a confirmed long press deletes that file and reloads from
 * disk, and the clear button empties the folder. onCreate must inject views before initView, and
 * initView must run before setListener.
 */
package com.draretia.circle.page.mine;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.SDCardUtils;
import com.draretia.circle.util.ScreenUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 历史抓拍
 */
public class CaptureHistoryActivity extends BaseActivity implements View.OnClickListener {
	@ViewInject(R.id.back)
	private TextView mBackBtn;
	@ViewInject(R.id.handle_tv)
	private TextView mClearAll;
	@ViewInject(R.id.title)
	private TextView mTitle; // 标题
	@ViewInject(R.id.grid_view)
	private GridView mGridView;
	@ViewInject(R.id.no_capture_history)
	private TextView mNoCaptureHistoryMsg;
	
	private Context mContext;
	private List<String> dataList;
	/**
	 * Shares the dataList reference, so edits to dataList show after notifyDataSetChanged.
	 */
	private CommonAdapter<String> mAdapter;
	private String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pc_capture_history_activity);
		ViewUtils.inject(this);
		initView();
		setListener();
	}
	
	private void initView() {
		mContext = this;
		mTitle.setText("历史抓拍");
		mClearAll.setVisibility(View.VISIBLE);
		mBackBtn.setVisibility(View.VISIBLE);
		mClearAll.setText("清空");
		mClearAll.setTextColor(0xFFFF4040);
		dataList = new ArrayList<String>();
		path = getIntent().getStringExtra("captureSavePath");
		// 最多显示12条数据
		addToList(SDCardUtils.getPictures(SDCardUtils.getSDCardPath() + path));
		// 初始化适配器
		mAdapter = new CommonAdapter<String>(mContext, dataList, R.layout.pc_item_monitor_list) {
			@SuppressLint("NewApi")
			@Override
			public void convert(ViewHolder holder, String filePath) {
				ImageView imgView = (ImageView) holder.getView(R.id.image);
				// 宽度取屏幕宽度的1/3，高度取扣除间距后宽度的1/3
				int width = ScreenUtils.getScreenWidth(mContext);
				// Three columns leave two spacing gaps; e.g. a 1080 px screen with 10 px padding
				// on each side and 15 px spacing gives margin 50, width 360 and height 343.
				int margin = mGridView.getPaddingLeft() + mGridView.getPaddingRight()
						+ mGridView.getHorizontalSpacing() * 2;
				ViewGroup.LayoutParams layoutParams = imgView.getLayoutParams();
				layoutParams.width = width / 3;
				layoutParams.height = (width - margin) / 3;
				imgView.setLayoutParams(layoutParams);
				ImageLoader.getInstance().displayImage("file://" + filePath, imgView);
			}
		};
		mGridView.setAdapter(mAdapter);
	}

	private void setListener() {
		mBackBtn.setOnClickListener(this);
		mClearAll.setOnClickListener(this);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// 跳转到大图页面
				Intent intent = new Intent(mContext, BigImageActivity.class);
				// position indexes dataList directly because the adapter shows it in the same
				// order.
				intent.putExtra("file_path", dataList.get(position));
				startActivity(intent);
			}
		});
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
				new AlertDialog.Builder(mContext).setMessage("确定要删除图片？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						File file = new File(dataList.get(position));
						if(file.exists()){
							file.delete();
							// The list is rebuilt from disk instead of removing one entry, so a
							// picture beyond the first twelve moves into view; if the file is
							// already gone nothing changes.
							dataList.clear();
							addToList(SDCardUtils.getPictures(SDCardUtils.getSDCardPath() + path));
							mAdapter.notifyDataSetChanged();
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
				// Returning true consumes the long press so the item click does not also fire.
				return true;
			}
		});
	}

	/**
	 * 最多显示12条，数据添加到GridView
	 * 
	 * @param list
	 */
	private void addToList(List<String> list) {
		// 有历史抓拍数据
		if (list != null && list.size() != 0) {
			int number = 12; // 默认最多只取十二次抓拍
			// Caps the copy: 20 pictures give 12 entries, 5 give 5, in the order getPictures
			// returns them.
			if (list.size() <= 12) {
				number = list.size();
			}
			for (int i = 0; i < number; i++) {
				dataList.add(list.get(i));
			}
		} else {
			// A null or empty result adds nothing and only shows the no-history message.
			mNoCaptureHistoryMsg.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.handle_tv:
			clearFiles();
			break;
		default:
			break;
		}
	}

	/**
	 * 清除抓拍文件
	 */
	private void clearFiles() {
		// With nothing listed there is nothing to clear, so no dialog is shown.
		if (dataList == null || dataList.size() == 0) {
			return;
		}
		new AlertDialog.Builder(mContext).setMessage("确定清除抓拍记录？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Passes the folder itself, not the listed paths, to delAllFile.
				boolean success = SDCardUtils.delAllFile(SDCardUtils.getSDCardPath() + path);
				if (success) {
					// On success the grid is emptied in place; on failure dataList is kept and a
					// toast is shown.
					dataList.clear();
					mAdapter.notifyDataSetChanged();
				}else{
					CommonUtils.showToast(mContext, "操作失败");
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
}
