/*
 * Row holder for CommonAdapter. It inflates a row layout once and tags the row view with itself,
 * so a recycled view yields the same holder. Child views are cached by id on first lookup, and the
 * chainable setters resolve their views through that cache.
 */
package com.draretia.circle.common;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draretia.circle.util.ImageLoaderUtils;

/**
 * CommonAdapter的条目holder，缓存条目里按id找到的控件。
 */
public class ViewHolder {

	private final SparseArray<View> mViews = new SparseArray<View>();
	private final View mConvertView;
	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		mConvertView.setTag(this);
	}

	/** 复用convertView上的holder，没有时新建 */
	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		if (convertView == null) {
			return new ViewHolder(context, parent, layoutId);
		}
		// Assumes any convertView came from this class, because its tag is cast back. A view
		// tagged with anything else fails here, and layoutId is not rechecked.
		return (ViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return mConvertView;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = mViews.get(viewId);
		// An id missing from the layout is looked up again on every call, because the null result
		// is what gets cached.
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		return (T) view;
	}

	public ViewHolder setText(int viewId, CharSequence text) {
		TextView tv = getView(viewId);
		tv.setText(text);
		return this;
	}

	/** 设置文字及其颜色，颜色如"#FB4A46" */
	public ViewHolder setText(int viewId, String text, String color) {
		TextView tv = getView(viewId);
		tv.setText(text);
		// parseColor throws IllegalArgumentException for a colour string it does not recognise.
		tv.setTextColor(Color.parseColor(color));
		return this;
	}

	public ViewHolder setImageResource(int viewId, int drawableId) {
		ImageView iv = getView(viewId);
		iv.setImageResource(drawableId);
		return this;
	}

	/** 异步加载网络图片 */
	public ViewHolder setImageByUrl(int viewId, String url) {
		ImageView iv = getView(viewId);
		ImageLoaderUtils.displayFromHttp(url, iv);
		return this;
	}
}
