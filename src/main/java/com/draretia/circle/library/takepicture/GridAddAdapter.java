/*
 * Renders a grid of the selected image paths held in the shared Bimp.drr list, plus one extra
 * trailing cell that shows an add icon. Count, items and views are all read from Bimp.drr each
 * time they are asked for, so the grid only follows changes to that list after the adapter is told
 * its data changed.
 */
package com.draretia.circle.library.takepicture;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.draretia.circle.R;

/**
 * 已选图片网格：位置0~drr.size()-1为图片缩略图，最后一格(drr.size())为“添加”按钮。
 */
public class GridAddAdapter extends BaseAdapter {

	private final LayoutInflater inflater;

	public GridAddAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// One more than the list size: with 3 images the grid has 4 cells, the last being the add
		// cell; with no images only the add cell shows.
		return Bimp.drr.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// The add cell has no backing path, so it yields null.
		return position < Bimp.drr.size() ? Bimp.drr.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled view is reused as it is; the image is set again below on every call, so a
			// recycled thumbnail cell shows the add icon correctly when it lands on the last
			// position.
			convertView = inflater.inflate(R.layout.item_published_grida, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.item_grida_image);
		if (position == Bimp.drr.size()) {
			image.setImageResource(android.R.drawable.ic_input_add);
		} else {
			image.setImageBitmap(Bimp.getThumbnail(Bimp.drr.get(position)));
		}
		return convertView;
	}
}
