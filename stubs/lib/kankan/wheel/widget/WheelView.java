// Stand-in for android-wheel (kankan.wheel): a picker that draws its current item in the middle with
// its neighbours above and below; a vertical drag or fling moves the current item.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {

	private WheelViewAdapter adapter;
	private int visibleItems = 5, currentItem;
	private final List<OnWheelChangedListener> listeners = new ArrayList<>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int rowHeight;
	private float dragY;
	private final GestureDetector gestures;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.CENTER);
		rowHeight = (int) (paint.getTextSize() * 2);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				dragY = e.getY();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// about a third of a second of travel at the fling speed
				setCurrentItem(currentItem - Math.round(vy * 0.3f / rowHeight));
				return true;
			}
		});
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		this.adapter = adapter;
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void addChangingListener(OnWheelChangedListener l) {
		listeners.add(l);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Selects a row (clamped to the adapter); listeners hear of a real change. */
	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0)
			return;
		// An index out of range is clamped to the first or last row. android-wheel ignores such an
		// index unless the wheel is cyclic.
		index = Math.max(0, Math.min(count - 1, index));
		if (index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		invalidate();
		for (OnWheelChangedListener l : new ArrayList<>(listeners))
			l.onChanged(this, old, index);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
				resolveSize(visibleItems * rowHeight, heightSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (gestures.onTouchEvent(e))
			return true;
		if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// A drag moves the wheel only in whole rows, with no pixel scrolling between them as
			// in android-wheel.
			int rows = (int) ((e.getY() - dragY) / rowHeight);
			if (rows != 0) {
				dragY += rows * rowHeight;
				setCurrentItem(currentItem - rows);
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float base = (paint.descent() + paint.ascent()) / 2;
		for (int d = -visibleItems / 2; d <= visibleItems / 2; d++) {
			int i = currentItem + d;
			if (i < 0 || i >= count)
				continue;
			paint.setColor(d == 0 ? Color.BLACK : Color.GRAY);
			paint.setAlpha(255 - 150 * Math.abs(d) / (visibleItems / 2 + 1));
			canvas.drawText(adapter.getItemText(i).toString(), cx, cy + d * rowHeight - base, paint);
		}
	}
}
