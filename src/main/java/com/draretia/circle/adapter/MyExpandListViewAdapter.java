/*
 * Backs a two-level list: each StoreMall is a group headed by its area name, and its stores are
 * the children, shown by store name. addData appends to the adapter's own list and refreshes, so
 * data builds up across calls; ids are plain positions and hasStableIds is false.
 */
package com.draretia.circle.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.entity.StoreMall;

import java.util.ArrayList;
import java.util.List;

/**
 * ExpandableListView适配器
 */
public class MyExpandListViewAdapter extends BaseExpandableListAdapter {
	/**
	 * Starts empty, so both counts are 0 until addData runs.
	 */
	private List<StoreMall> list = new ArrayList<StoreMall>();
	private Context context;

	public MyExpandListViewAdapter(Context context) {
		this.context = context;
	}

	public void addData(List<StoreMall> list) {
		// Adds the entries without removing any, so passing the same list twice shows its groups
		// twice.
		this.list.addAll(list);

		notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {

		return list.get(groupPosition).getStores().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {

		return childPosition;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; the text is set on every call, so no stale name
		// survives.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(
					R.layout.expandlv_child_layout, null);
		TextView tv_child = (TextView) convertView
				.findViewById(R.id.tv_child);
		tv_child.setText(list.get(groupPosition).getStores().get(childPosition).getStoreName());

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		// The child count is the size of the group's store list, read fresh on each call.
		return list.get(groupPosition).getStores().size();
	}

	@Override
	public Object getGroup(int groupPosition) {

		return list.get(groupPosition);
	}

	@Override
	public int getGroupCount() {

		return list.size();
	}

	@Override
	public long getGroupId(int groupPosition) {

		return groupPosition;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(
					R.layout.expandlv_group_layout, null);
		TextView tv_group = (TextView) convertView.findViewById(R.id.tv_group);
		tv_group.setText(list.get(groupPosition).getAreaName());

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

}
