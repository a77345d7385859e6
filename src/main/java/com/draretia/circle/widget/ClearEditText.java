/*
 * An EditText that shows its right compound drawable as a clear icon only while it has focus and
 * holds text; lifting a finger over that icon empties the field. Every text change re-evaluates
 * the icon and is then forwarded to the optional TextChange listener, including the change caused
 * by clearing.
 */
package com.draretia.circle.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带清除按钮的输入框：有内容且获得焦点时右侧显示清除图标，点击图标清空内容；
 * 文字变化通过TextChange回调给调用者。
 */
public class ClearEditText extends EditText {

	public interface TextChange {
		void change(CharSequence text, int start, int before, int count);
	}

	private Drawable mClearDrawable;
	private TextChange mTextChange;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressWarnings("deprecation")
	private void init() {
		// XML里的drawableRight作为清除图标，没有则用系统图标
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			mClearDrawable = getResources().getDrawable(android.R.drawable.ic_delete);
		}
		// setCompoundDrawables draws with the drawable's own bounds, so the icon needs its
		// intrinsic size set here or it would have empty bounds.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
		updateClearIcon();
	}

	public void setmTextChange(TextChange textChange) {
		this.mTextChange = textChange;
	}

	private void updateClearIcon() {
		// onTextChanged can run from the superclass constructor, before init has set
		// mClearDrawable.
		if (mClearDrawable == null) {
			return;
		}
		Drawable[] d = getCompoundDrawables();
		boolean visible = isFocused() && length() > 0;
		setCompoundDrawables(d[0], d[1], visible ? mClearDrawable : null, d[3]);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateClearIcon();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int count) {
		super.onTextChanged(text, start, before, count);
		updateClearIcon();
		if (mTextChange != null) {
			mTextChange.change(text, start, before, count);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// getTotalPaddingRight includes the right drawable and its padding, so an x past width
		// minus that value means the finger lifted over the icon. The null check limits this to
		// the times the icon is shown. Clearing runs onTextChanged, which hides the icon again.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight()) {
			setText("");
		}
		return super.onTouchEvent(event);
	}
}
