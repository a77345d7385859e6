/*
 * Wraps a CBLoopViewPager and a row of indicator dots inflated from include_viewpager. setPages
 * builds a CBPageAdapter, moves the pager to its start page and redraws the dots. Page events from
 * the pager are turned into data positions before they reach the outer listener. Auto turning is a
 * Runnable on this view's handler that posts itself again; touches and detach pause it, and attach
 * and finger-up resume it. setPageIndicator works before or after setPages, because each one keeps
 * what the other needs.
 */
package com.draretia.circle.library.banner;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draretia.circle.R;
import com.txy.anim_pager_changer.DefaultTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告栏/翻页控件：可循环、自动翻页、底部指示点。对外回调的位置都是数据位置。
 */
public class ConvenientBanner<T> extends RelativeLayout {

	/**
	 * Kept so that setPageIndicator knows how many dots to build.
	 */
	private List<T> mDatas;
	/**
	 * Null until setPageIndicator runs; selectDot reads it only once dots exist.
	 */
	private int[] indicatorIds;
	private final ArrayList<ImageView> dots = new ArrayList<ImageView>();
	private CBPageAdapter<T> pageAdapter;
	private final CBLoopViewPager viewPager;
	private final ViewGroup loPageTurningPoint;
	private ViewPager.OnPageChangeListener onPageChangeListener;
	private OnItemClickListener onItemClickListener;
	/**
	 * The wanted loop mode, copied into the adapter on each reset.
	 */
	private boolean canLoop = true;
	/**
	 * Stays true while auto turning is on, including during a touch; dispatchTouchEvent and
	 * onAttachedToWindow use it to decide whether to restart.
	 */
	private boolean turning;
	private long autoTurningTime;

	private final Runnable adSwitchTask = new Runnable() {
		@Override
		public void run() {
			// Stops posting itself again when turning is off or there is at most one page.
			if (turning && pageAdapter != null && pageAdapter.getCount() > 1) {
				int next = viewPager.getCurrentItem() + 1;
				// Wraps to 0 after the last page; for example, in non-loop mode with 3 pages, page
				// 2 goes back to 0.
				viewPager.setCurrentItem(next < pageAdapter.getCount() ? next : 0);
				postDelayed(this, autoTurningTime);
			}
		}
	};

	public ConvenientBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attachToRoot is true, so the inflated layout becomes a child of this banner.
		LayoutInflater.from(context).inflate(R.layout.include_viewpager, this, true);
		viewPager = (CBLoopViewPager) findViewById(R.id.cbLoopViewPager);
		loPageTurningPoint = (ViewGroup) findViewById(R.id.loPageTurningPoint);
		// Every pager event is wrapped so that the outer listener only ever sees data positions.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				if (onPageChangeListener != null) {
					onPageChangeListener.onPageScrolled(realPosition(position), offset, offsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				int real = realPosition(position);
				// The dots update before the outer listener is told.
				selectDot(real);
				if (onPageChangeListener != null) {
					onPageChangeListener.onPageSelected(real);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (onPageChangeListener != null) {
					onPageChangeListener.onPageScrollStateChanged(state);
				}
			}
		});
	}

	private int realPosition(int position) {
		// Before setPages there is no adapter, so the page position passes through unchanged.
		return pageAdapter == null ? position : pageAdapter.toRealPosition(position);
	}

	public ConvenientBanner<T> setPages(CBViewHolderCreator<?> holderCreator, List<T> datas) {
		this.mDatas = datas;
		// A new adapter is made on each call, and the click listener set earlier is carried over
		// to it.
		pageAdapter = new CBPageAdapter<T>(holderCreator, datas);
		pageAdapter.onItemClickListener = onItemClickListener;
		resetAdapter(0);
		// The dots are rebuilt only if indicators were already set, because the dot count follows
		// the new list.
		if (indicatorIds != null) {
			setPageIndicator(indicatorIds);
		}
		return this;
	}

	private void resetAdapter(int realPosition) {
		// canLoop must be copied before setAdapter, because getCount reads it.
		pageAdapter.canLoop = canLoop;
		viewPager.setAdapter(pageAdapter);
		// false means the pager jumps to the start page without a scroll animation.
		viewPager.setCurrentItem(pageAdapter.startPosition(realPosition), false);
		selectDot(realPosition);
	}

	/** 指示点：indicatorIds[0]为未选中，[1]为选中 */
	public ConvenientBanner<T> setPageIndicator(int[] indicatorIds) {
		this.indicatorIds = indicatorIds;
		loPageTurningPoint.removeAllViews();
		dots.clear();
		// One dot per data item; a null list gives no dots.
		int n = mDatas == null ? 0 : mDatas.size();
		// 4 dp of padding on each side; at density 3 that is 12 px.
		int pad = (int) (4 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < n; i++) {
			ImageView dot = new ImageView(getContext());
			dot.setPadding(pad, 0, pad, 0);
			loPageTurningPoint.addView(dot);
			dots.add(dot);
		}
		// Marks the dot for the page the pager shows now.
		selectDot(realPosition(viewPager.getCurrentItem()));
		return this;
	}

	private void selectDot(int real) {
		for (int i = 0; i < dots.size(); i++) {
			// Dot i uses indicatorIds[1] when selected and [0] otherwise. With no dots the loop
			// does nothing, so indicatorIds is read only after setPageIndicator has built dots.
			dots.get(i).setImageResource(indicatorIds[i == real ? 1 : 0]);
		}
	}

	public void setCanTouch(boolean canTouch) {
		viewPager.setCanTouch(canTouch);
	}

	/** 在setPages之后调用时按新的循环方式重建页面，停在当前数据位置 */
	public void setCanLoop(boolean canLoop) {
		this.canLoop = canLoop;
		// Before setPages only the flag is stored, and resetAdapter copies it later. The pager is
		// rebuilt only when the mode actually changes, so the page is not reset for nothing.
		if (pageAdapter != null && pageAdapter.canLoop != canLoop) {
			// Keeps the data position across the switch. For example, page 752 with 5 items is
			// position 2, which becomes page 2 when looping turns off.
			resetAdapter(realPosition(viewPager.getCurrentItem()));
		}
	}

	public void setPointViewVisible(boolean visible) {
		loPageTurningPoint.setVisibility(visible ? VISIBLE : GONE);
	}

	/** 每隔autoTurningTime毫秒自动翻到下一页 */
	public ConvenientBanner<T> startTurning(long autoTurningTime) {
		// Any pending post is cancelled first, so repeated calls never queue two tasks.
		stopTurning();
		this.autoTurningTime = autoTurningTime;
		turning = true;
		// The first turn comes one full interval after this call.
		postDelayed(adSwitchTask, autoTurningTime);
		return this;
	}

	public void stopTurning() {
		turning = false;
		removeCallbacks(adSwitchTask);
	}

	public ConvenientBanner<T> setPageTransformer(DefaultTransformer transformer) {
		viewPager.setTransformer(transformer);
		return this;
	}

	public ConvenientBanner<T> setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
		if (pageAdapter != null) {
			pageAdapter.onItemClickListener = onItemClickListener;
		}
		return this;
	}

	public ConvenientBanner<T> setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.onPageChangeListener = listener;
		return this;
	}

	/** 手指按下时暂停自动翻页，抬起后恢复 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// Only the pending post is removed; turning stays true so that the finger-up or cancel can
		// restart it.
		if (turning && action == MotionEvent.ACTION_DOWN) {
			removeCallbacks(adSwitchTask);
		} else if (turning && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			// After the finger lifts, the next turn waits a full interval.
			startTurning(autoTurningTime);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts after reattach, because detach removed the callback but left turning set.
		if (turning) {
			startTurning(autoTurningTime);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(adSwitchTask);
		super.onDetachedFromWindow();
	}
}
