/*
 * ConvenientBanner owns this pager. The canTouch flag gates both touch handling and interception.
 * onPageScrolled feeds the transformer on every scroll frame, after ViewPager has done its own
 * work.
 */
package com.draretia.circle.library.banner;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.txy.anim_pager_changer.DefaultTransformer;

/**
 * ConvenientBanner内部的ViewPager：可禁止手动滑动；滑动过程中把每页相对当前页的位置
 * （-1左、0当前、1右）交给翻页动画transformer。
 */
public class CBLoopViewPager extends ViewPager {

	private boolean canTouch = true;
	private DefaultTransformer transformer;

	public CBLoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCanTouch(boolean canTouch) {
		this.canTouch = canTouch;
	}

	public void setTransformer(DefaultTransformer transformer) {
		this.transformer = transformer;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When touch is off this returns false, so the event is not consumed and goes back up to
		// the parent.
		return canTouch && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With interception also off, a gesture that starts on a page stays with that page instead
		// of turning into a swipe of the pager.
		return canTouch && super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		int width = getWidth();
		// Before layout the width is 0; float division by 0 would hand the transformer Infinity or
		// NaN, so this frame is skipped.
		if (transformer == null || width == 0) {
			return;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The position is the child's left edge minus the scroll, measured in page widths.
			// With width 1080, a child at left 2160 and scrollX 1620, the value is 0.5, half a
			// page to the right.
			transformer.transformPage(child, (float) (child.getLeft() - getScrollX()) / width);
		}
	}
}
