// Stand-in for the CanRefresh library (com.github.canyinghao:CanRefresh): a pull-to-refresh layout
// around the child with id can_content_view, with optional header (can_refresh_header) and footer
// (can_refresh_footer) children that implement CanRefresh. Only the classic style exists here.
package com.canyinghao.canrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.draretia.circle.R;

public class CanRefreshLayout extends ViewGroup {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private OnRefreshListener refreshListener;
	private OnLoadMoreListener loadMoreListener;
	private boolean refreshEnabled = true, loadMoreEnabled = true;
	private View header, footer, content;
	/** 1: header pulled / refreshing, -1: footer pulled / loading, 0: none. */
	private int dragDir, working;
	private int offset;
	private float downY;
	private final int touchSlop;

	public CanRefreshLayout(Context context) {
		this(context, null);
	}

	public CanRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		header = findViewById(R.id.can_refresh_header);
		footer = findViewById(R.id.can_refresh_footer);
		content = findViewById(R.id.can_content_view);
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		refreshListener = l;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener l) {
		loadMoreListener = l;
	}

	public void setRefreshEnabled(boolean enabled) {
		refreshEnabled = enabled;
	}

	/** Also ends a pending load-more: the callers end a load this way, not with loadMoreComplete. */
	public void setLoadMoreEnabled(boolean enabled) {
		loadMoreEnabled = enabled;
		if (working == -1)
			end(-1);
	}

	/** Header and footer styles; this stand-in only has the classic one (0). */
	public void setStyle(int headerStyle, int footerStyle) {
	}

	public void refreshComplete() {
		end(1);
	}

	public void loadMoreComplete() {
		end(-1);
	}

	private void end(int dir) {
		if (working == dir)
			working = 0;
		if (working == 0 && dragDir == 0)
			move(0);
		CanRefresh v = indicator(dir);
		if (v != null)
			v.onReset();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			boolean edge = c == header || c == footer;
			c.measure(w, edge ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) : h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l, h = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			int ch = c.getMeasuredHeight();
			if (c == header)
				c.layout(0, -ch, w, 0);
			else if (c == footer)
				c.layout(0, h, w, h + ch);
			else
				c.layout(0, 0, w, h);
		}
	}

	/**
	 * Offsets every child at once, with no animation, unlike the library's layout, which animates
	 * the header and content back into place.
	 */
	private void move(int y) {
		offset = y;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setTranslationY(y);
	}

	private CanRefresh indicator(int dir) {
		View v = dir > 0 ? header : footer;
		return v instanceof CanRefresh ? (CanRefresh) v : null;
	}

	/** Pull distance that triggers: the header's or footer's height, else 60dp. */
	private int trigger(int dir) {
		View v = dir > 0 ? header : footer;
		int h = v == null ? 0 : v.getHeight();
		return h > 0 ? h : (int) (60 * getResources().getDisplayMetrics().density);
	}

	/** Starts a drag when the move goes past the slop in a direction that is enabled and free. */
	private void detect(MotionEvent e) {
		View target = content;
		for (int i = 0; target == null && i < getChildCount(); i++)
			if (getChildAt(i) != header && getChildAt(i) != footer)
				target = getChildAt(i);
		float dy = e.getY() - downY;
		if (working != 0 || target == null)
			return;
		if (dy > touchSlop && refreshEnabled && !target.canScrollVertically(-1))
			dragDir = 1;
		else if (dy < -touchSlop && loadMoreEnabled && !target.canScrollVertically(1))
			dragDir = -1;
		if (dragDir != 0)
			downY = e.getY();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = e.getY();
			dragDir = 0;
		} else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && dragDir == 0) {
			detect(e);
		}
		return dragDir != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = e.getY();
			dragDir = 0;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragDir == 0)
				detect(e);
			if (dragDir != 0) {
				int y = (int) ((e.getY() - downY) / 2);
				move(dragDir > 0 ? Math.max(0, y) : Math.min(0, y));
				CanRefresh v = indicator(dragDir);
				if (v != null)
					v.onPositionChange(Math.abs(offset) / (float) trigger(dragDir));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int dir = dragDir;
			dragDir = 0;
			if (dir == 0)
				return true;
			CanRefresh v = indicator(dir);
			if (e.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(offset) >= trigger(dir)) {
				working = dir;
				move(dir * trigger(dir));
				if (v != null)
					v.onRelease();
				if (dir > 0 && refreshListener != null)
					refreshListener.onRefresh();
				else if (dir < 0 && loadMoreListener != null)
					loadMoreListener.onLoadMore();
			} else {
				move(0);
				if (v != null)
					v.onReset();
			}
			return true;
		}
		return super.onTouchEvent(e);
	}
}
