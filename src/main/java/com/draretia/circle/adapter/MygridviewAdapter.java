/*
 * Adapter for a grid of function cells: each Icon becomes one inflated grid_item view showing its
 * drawable and text, and views are recycled through convertView. The list is held by reference, so
 * changes to it appear after notifyDataSetChanged.
 */
package com.draretia.circle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.entity.Icon;

import java.util.List;

/**
 * 功能宫格：每格显示图标和文字，图标为-1的是占位空格。
 */
public class MygridviewAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<Icon> icons;

	public MygridviewAdapter(Context context, List<Icon> icons) {
		this.inflater = LayoutInflater.from(context);
		this.icons = icons;
	}

	@Override
	public int getCount() {
		// A null list counts as an empty grid rather than failing.
		return icons == null ? 0 : icons.size();
	}

	@Override
	public Icon getItem(int position) {
		return icons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflate only when no recycled view is offered; a reused view keeps its old image until
		// the branch below resets it.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grid_item, parent, false);
		}
		Icon icon = getItem(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		// An id of zero or below, such as -1, clears the image, so a recycled cell shows nothing
		// instead of its previous icon.
		if (icon.getIcon() > 0) {
			image.setImageResource(icon.getIcon());
		} else {
			image.setImageDrawable(null);
		}
		((TextView) convertView.findViewById(R.id.text)).setText(icon.getText());
		return convertView;
	}
}
