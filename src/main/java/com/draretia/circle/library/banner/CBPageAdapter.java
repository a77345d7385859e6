/*
 * instantiateItem builds a fresh view for every page and destroyItem removes it, so views are
 * never reused. ConvenientBanner sets canLoop and the click listener as package fields. The
 * listener is read at click time, so a later assignment also reaches pages that already exist.
 */
package com.draretia.circle.library.banner;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.List;

/**
 * ConvenientBanner的页面Adapter。循环时页数放大为数据条数的MULTIPLE倍，
 * 页位置对数据条数取模得到数据位置；每页由CBViewHolderCreator新建的Holder创建并绑定。
 */
public class CBPageAdapter<T> extends PagerAdapter {

	/**
	 * Sets a long but finite strip of pages; for example, 5 items give 1500 pages.
	 */
	static final int MULTIPLE = 300;

	private final CBViewHolderCreator<?> holderCreator;
	private final List<T> datas;
	boolean canLoop = true;
	OnItemClickListener onItemClickListener;

	public CBPageAdapter(CBViewHolderCreator<?> holderCreator, List<T> datas) {
		this.holderCreator = holderCreator;
		this.datas = datas;
	}

	public int getRealCount() {
		// A null list counts as 0 items.
		return datas == null ? 0 : datas.size();
	}

	@Override
	public int getCount() {
		return canLoop ? getRealCount() * MULTIPLE : getRealCount();
	}

	public int toRealPosition(int position) {
		int n = getRealCount();
		// This guards against modulo by zero. For example, with 5 items, page 753 gives 753 % 5 =
		// 3.
		return n == 0 ? 0 : position % n;
	}

	/** 循环时从中间开始，两边都能滑 */
	int startPosition(int realPosition) {
		// Example: with 5 items and real position 2, the result is 5*150+2 = 752, and 752 % 5 = 2
		// maps back to the same item.
		return canLoop ? getRealCount() * (MULTIPLE / 2) + realPosition : realPosition;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final int real = toRealPosition(position);
		// Unchecked cast: the holders this creator makes must accept items of type T.
		Holder<T> holder = (Holder<T>) holderCreator.createHolder();
		View view = holder.createView(container.getContext());
		// get(real) needs a non-empty list; when getCount is 0 the pager asks for no page.
		holder.UpdateUI(container.getContext(), real, datas.get(real));
		// AdapterView（如功能宫格页）不允许setOnClickListener，它们自己处理条目点击
		if (!(view instanceof AdapterView)) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemClickListener != null) {
						// The listener receives the data position, not the page position.
						onItemClickListener.onItemClick(real);
					}
				}
			});
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the key, so an identity comparison is enough.
		return view == object;
	}
}
