/*
 * The constructor builds the whole view tree for the activity's content frame once; show adds it
 * and dismiss removes it, and isShowing checks whether it has a parent. When the inflated body has
 * no tvAlertCancel view, the cancel button becomes the first button in the row. Every button uses
 * ButtonClick, which reports the position and then dismisses. The context must be an Activity,
 * because the constructor casts it to one.
 */
package com.draretia.circle.library.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draretia.circle.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 仿iOS的对话框：Alert居中显示，ActionSheet从底部弹出。
 * 按钮位置从0开始，先destructive后others；取消按钮回调-1。点击任一按钮后自动关闭。
 */
public class AlertView {

	public enum Style {
		ActionSheet, Alert
	}

	/**
	 * -1 keeps cancel apart from item positions, which start at 0.
	 */
	private static final int CANCELPOSITION = -1;
	private static final int COLOR_DESTRUCTIVE = 0xFFFF3B30;
	private static final int COLOR_OTHERS = 0xFF007AFF;
	private static final int COLOR_CANCEL = 0xFF333333;

	private final ViewGroup decorView;
	private final ViewGroup rootView;
	private final ViewGroup contentContainer;
	private final OnItemClickListener onItemClickListener;
	/**
	 * Chosen from the style and used again in show to pick the entry animation.
	 */
	private final int gravity;
	/**
	 * False by default, so the mask and the back key do nothing until setCancelable(true).
	 */
	private boolean cancelable;

	public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
			Context context, Style style, OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
		LayoutInflater inflater = LayoutInflater.from(context);
		decorView = (ViewGroup) ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
		// attachToRoot is false: the view gets the content frame's layout params but is not added
		// until show.
		rootView = (ViewGroup) inflater.inflate(R.layout.layout_alertview, decorView, false);
		contentContainer = (ViewGroup) rootView.findViewById(R.id.content_container);
		gravity = style == Style.Alert ? Gravity.CENTER : Gravity.BOTTOM;
		((FrameLayout.LayoutParams) contentContainer.getLayoutParams()).gravity = gravity;
		View body = inflater.inflate(style == Style.Alert ? R.layout.layout_alertview_alert
				: R.layout.layout_alertview_actionsheet, contentContainer, true);
		setTextOrHide((TextView) body.findViewById(R.id.tvAlertTitle), title);
		setTextOrHide((TextView) body.findViewById(R.id.tvAlertMsg), msg);

		List<String> items = new ArrayList<String>();
		if (destructive != null) {
			items.addAll(Arrays.asList(destructive));
		}
		// Positions below this count are destructive. For example, 1 destructive and 2 others give
		// positions 0, 1 and 2, with 0 in the destructive colour.
		int destructiveCount = items.size();
		if (others != null) {
			items.addAll(Arrays.asList(others));
		}
		LinearLayout buttons = (LinearLayout) body.findViewById(R.id.loAlertButtons);
		TextView tvCancel = (TextView) body.findViewById(R.id.tvAlertCancel);
		// Buttons sit side by side only in Alert style with at most two buttons in all, cancel
		// included. Cancel plus one other is 2, so horizontal; cancel plus two others is 3, so
		// vertical.
		boolean horizontal = style == Style.Alert && items.size() + (cancel == null ? 0 : 1) <= 2;
		buttons.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		if (cancel != null && tvCancel == null) {
			// Alert样式的取消按钮放在按钮区最前面
			addButton(inflater, buttons, cancel, CANCELPOSITION, COLOR_CANCEL, horizontal);
		}
		for (int i = 0; i < items.size(); i++) {
			addButton(inflater, buttons, items.get(i), i, i < destructiveCount ? COLOR_DESTRUCTIVE : COLOR_OTHERS, horizontal);
		}
		if (tvCancel != null) {
			// Hidden when cancel is null or empty, but it keeps its click listener.
			setTextOrHide(tvCancel, cancel);
			tvCancel.setOnClickListener(new ButtonClick(CANCELPOSITION));
		}
		// 点击遮罩：可取消时关闭
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cancelable) {
					dismiss();
				}
			}
		});
		// The dialog body consumes its own clicks, so they don't reach the mask listener and close
		// the dialog.
		contentContainer.setClickable(true);
		// 返回键：可取消时关闭
		rootView.setFocusable(true);
		rootView.setFocusableInTouchMode(true);
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && cancelable) {
					dismiss();
					return true;
				}
				// Back is consumed even when the dialog can't be cancelled, so it never reaches
				// the activity while shown; other keys pass on.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
	}

	private static void setTextOrHide(TextView tv, String text) {
		if (tv == null) {
			return;
		}
		tv.setText(text);
		// Null or empty text hides the view.
		tv.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	private void addButton(LayoutInflater inflater, LinearLayout parent, String text, int position, int color,
			boolean horizontal) {
		TextView tv = (TextView) inflater.inflate(R.layout.item_alertbutton, parent, false);
		tv.setText(text);
		tv.setTextColor(color);
		tv.setOnClickListener(new ButtonClick(position));
		// Horizontal buttons share the width equally by weight 1; vertical ones each fill a row.
		LinearLayout.LayoutParams lp = horizontal
				? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
				: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		parent.addView(tv, lp);
	}

	private class ButtonClick implements View.OnClickListener {
		private final int position;

		ButtonClick(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The listener is called first, and the dialog then closes whatever the listener did.
			if (onItemClickListener != null) {
				onItemClickListener.onItemClick(AlertView.this, position);
			}
			dismiss();
		}
	}

	private boolean isShowing() {
		return rootView.getParent() != null;
	}

	public void show() {
		// Calling show again while shown does nothing.
		if (isShowing()) {
			return;
		}
		decorView.addView(rootView);
		// Focus lets the key listener receive back presses.
		rootView.requestFocus();
		int anim = AlertAnimateUtil.getAnimationResource(gravity, true);
		// -1 from AlertAnimateUtil means no entry animation is played.
		if (anim != -1) {
			contentContainer.startAnimation(AnimationUtils.loadAnimation(rootView.getContext(), anim));
		}
	}

	public void dismiss() {
		if (!isShowing()) {
			return;
		}
		// The view is removed at once, with no exit animation.
		decorView.removeView(rootView);
	}

	public AlertView setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		return this;
	}
}
