/*
 * Fills a grid of camera cells: one cell per Monitor showing its snapshot file from the path
 * directory, plus a trailing add cell, sized two or three across by mode. getView recycles rows
 * through ViewHolder, then sets the cell background from mSelectPosition, rescales the image and
 * fills image and label. setSelection and notifyDataSetChanged(List) change the selection or the
 * list and redraw every cell.
 */
package com.draretia.circle.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.entity.Monitor;
import com.draretia.circle.util.ScreenUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

/**
 * 监控列表
 * 
 */
public class MonitorListAdapter extends BaseAdapter{
	/** 数据  */
	private List<Monitor> mDatas;
	/** activity上下文 */
	private Context mContext;
	/** 缩略图所在目录 */
	private String path;
	/** 屏幕模式 */
	private int mode;
	/** 设置的fragment GridView */
	private GridView mGridView;
	/** 选中第一条 */
	public int mSelectPosition = 0;
	
	public MonitorListAdapter(List<Monitor> mDatas, Context mContext, GridView mGridView,String path ,int mode) {
		this.mDatas = mDatas;
		this.mContext = mContext;
		this.mGridView = mGridView;
		this.path = path;
		this.mode = mode;
	}
	
	@Override
	public int getCount() {
		// With 3 monitors this gives 4 cells, positions 0 to 2 for data and 3 for the add cell; a
		// null or empty list gives 0, so no add cell appears either.
		return (mDatas == null || mDatas.size() == 0) ? 0 : mDatas.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.pc_item_monitor_list, null);
			holder = new ViewHolder();
			holder.mImgView = (ImageView) convertView.findViewById(R.id.image);
			holder.mTv = (TextView) convertView.findViewById(R.id.item_number);
			convertView.setTag(holder);
		}else
			holder = (ViewHolder) convertView.getTag();
		
		// 设置选中项背景
		setSelectionBg(position, convertView);  
		
		// 根据显示模式改变图片大小
		smartScale(mode, holder.mImgView);  
		
		// 复用的格子: 先去掉上一格留下的名字和"添加"图标
		holder.mTv.setText("");
		holder.mImgView.setBackgroundResource(0);
		if (position == getCount() - 1) {
			holder.mImgView.setBackgroundResource(R.drawable.monitor_add);
			// 空地址: 取消这个 ImageView 未完成的加载, 清掉上一格的快照
			ImageLoader.getInstance().displayImage(null, holder.mImgView);
		} else {
			Monitor monitor = mDatas.get(position);
			File file = new File(path + File.separator + monitor.getSnapShot());
			// The name appears only when the snapshot file exists; otherwise the text stays blank
			// and the image is cleared. An empty name falls back to 通道 plus position + 1, so
			// position 0 reads 通道1.
			if (file.exists()) {
				ImageLoader.getInstance().displayImage("file://" + path 
						+ File.separator + monitor.getSnapShot(), 
						holder.mImgView);
				if (TextUtils.isEmpty(monitor.getMonitor_name())) 
					holder.mTv.setText("通道" + (position + 1));
				else holder.mTv.setText(monitor.getMonitor_name());
			} else ImageLoader.getInstance().displayImage(null, holder.mImgView);
		}
		return convertView;
	}

	@SuppressLint("NewApi")
	private void smartScale(int mode,  ImageView mImgView) {
		int screenWidth = ScreenUtils.getScreenWidth(mContext);  
		// 获取控件当前的参数  
		ViewGroup.LayoutParams params = mImgView.getLayoutParams();
		// Example: screen 1080 px wide, paddings 10 and 10, spacing 20: mode 2 gives (1080 - 40) /
		// 2 = 520 px squares; mode 3 counts the spacing twice, (1080 - 60) / 3 = 340 px. Any other
		// mode keeps the current size.
		if (mode == 2) {  
			// 显示2：2  
		    // 计算两张图片间的横向间隔总长度 
		    int spacePixel = mGridView.getPaddingLeft()
		                        + mGridView.getPaddingRight()
		                        + mGridView.getHorizontalSpacing();
		    // 设置显示图片的长宽  
		    params.width = (screenWidth - spacePixel) / 2;
		    params.height = params.width;
		} else if (mode == 3){  
			// 显示3：3  
		    // 计算图片间的横向间隔总长度 
		    int spacePixel = mGridView.getPaddingLeft()
		                        + mGridView.getPaddingRight()
		                        + mGridView.getHorizontalSpacing() * 2; 
		    // 设置显示图片的长宽
		    params.width = (screenWidth - spacePixel) / 3;
		    params.height = params.width;
		} 
		// 应用显示参数  
		mImgView.setLayoutParams(params);
	}
	
	/** item的ViewHolder */
	class ViewHolder {
		/** 摄像头缩略图 */
		ImageView mImgView;
		/** 通道号 */
		TextView mTv;
		int position;
	}
	
	/** 选中设置item背景*/
	private void setSelectionBg(int position, View view) {
		// Resetting to normal first keeps a recycled view from keeping the selected look; the add
		// cell always stays normal.
		view.setBackgroundResource(R.drawable.shape_monitor_list_item_bg_normal);
		if (position != getCount() - 1) {
			if (mSelectPosition == position) 
				view.setBackgroundResource(
						R.drawable.shape_monitor_list_item_bg_selected);
			else view.setBackgroundResource(
					R.drawable.shape_monitor_list_item_bg_normal);
		}
	}
	
	/** 刷新当前视图*/
	public void notifyDataSetChanged(List<Monitor> mDatas) {
		// Keeps the caller's list itself, so later changes to that list show on the next redraw.
		this.mDatas = mDatas;
		this.notifyDataSetChanged();
	}
	
	/** 选中*/
	public void setSelection(int p) {
		mSelectPosition = p;
		notifyDataSetChanged();
	}
}
