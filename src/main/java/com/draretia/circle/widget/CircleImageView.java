/*
 * Draws the image clipped to the largest circle centred in the view. For a 200x100 view the clip
 * is a circle at (100, 50) with radius 50, and nothing outside it is drawn.
 */
package com.draretia.circle.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形ImageView：把图片裁成控件内切圆显示（如店铺头像）。
 */
public class CircleImageView extends ImageView {

	private final Path mPath = new Path();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		mPath.reset();
		mPath.addCircle(w / 2, h / 2, Math.min(w, h) / 2, Path.Direction.CW);
		// Saving before the clip and restoring afterwards keeps the clip from affecting whatever
		// the canvas draws after this view.
		int save = canvas.save();
		canvas.clipPath(mPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
