/*
 * Shows an image through a matrix the user can pan with one finger and pinch-zoom with two.
 * fitCenter resets the matrix so the whole image is centred at minScale; it reruns whenever the
 * bitmap, the view size or the fallback screen size changes. Each touch move rebuilds the matrix
 * from the one saved when the gesture began, then limit clamps the scale between minScale and four
 * times minScale and keeps the image covering the area or centred in it. The area is the view size
 * once laid out, else the size set through the setters, else the activity's display size.
 */
package com.draretia.circle.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 可拖动、双指缩放的ImageView。图片初始居中完整显示，缩放范围为初始大小的1~4倍，
 * 拖动时不会把图片拖出显示区域。
 */
public class DragImageView extends ImageView {

	private static final int NONE = 0, DRAG = 1, ZOOM = 2;
	private static final float MAX_ZOOM = 4f;

	private Activity mActivity;
	private int screen_W, screen_H;
	private final Matrix matrix = new Matrix();
	/**
	 * Holds the matrix from the start of the current gesture; moves reapply the total finger
	 * offset to it, so the corrections made by limit never pile up.
	 */
	private final Matrix savedMatrix = new Matrix();
	private final PointF start = new PointF();
	private final PointF mid = new PointF();
	private float startDist;
	/**
	 * Holds the scale at which the whole image fits; it stays 1 until fitCenter has run with a
	 * drawable and a non-zero area.
	 */
	private float minScale = 1f;
	private int mode = NONE;

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setmActivity(Activity activity) {
		this.mActivity = activity;
	}

	public void setScreen_W(int screen_W) {
		this.screen_W = screen_W;
		fitCenter();
	}

	public void setScreen_H(int screen_H) {
		this.screen_H = screen_H;
		fitCenter();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitCenter();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitCenter();
	}

	/** 显示区域：已布局时取控件大小，否则取设置的屏幕大小 */
	private float areaW() {
		if (getWidth() > 0) return getWidth();
		return screen_W > 0 ? screen_W : mActivity == null ? 0 : mActivity.getResources().getDisplayMetrics().widthPixels;
	}

	private float areaH() {
		if (getHeight() > 0) return getHeight();
		return screen_H > 0 ? screen_H : mActivity == null ? 0 : mActivity.getResources().getDisplayMetrics().heightPixels;
	}

	private void fitCenter() {
		Drawable d = getDrawable();
		float w = areaW(), h = areaH();
		if (d == null || w <= 0 || h <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
		// Example: a 540x480 image in a 1080x1920 area gives min(2, 4) = 2, so the image becomes
		// 1080x960 and is moved down by (1920 - 960) / 2 = 480.
		minScale = Math.min(w / dw, h / dh);
		matrix.setScale(minScale, minScale);
		matrix.postTranslate((w - dw * minScale) / 2, (h - dh * minScale) / 2);
		setImageMatrix(matrix);
	}

	private static float spacing(MotionEvent e) {
		float x = e.getX(0) - e.getX(1), y = e.getY(0) - e.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(e.getX(), e.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			startDist = spacing(e);
			// The 10-pixel threshold keeps startDist away from zero, since later moves divide by
			// it; below the threshold the gesture stays a drag.
			if (startDist > 10f) {
				savedMatrix.set(matrix);
				mid.set((e.getX(0) + e.getX(1)) / 2, (e.getY(0) + e.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(e.getX() - start.x, e.getY() - start.y);
			} else if (mode == ZOOM && e.getPointerCount() > 1) {
				// Example: fingers 200 px apart at pointer-down and 300 px apart now give a scale
				// of 1.5 about the midpoint saved at pointer-down.
				float scale = spacing(e) / startDist;
				matrix.set(savedMatrix);
				matrix.postScale(scale, scale, mid.x, mid.y);
			}
			limit();
			setImageMatrix(matrix);
			break;
		case MotionEvent.ACTION_UP:
		// After any finger lifts, moves are ignored until the next ACTION_DOWN. Returning true
		// keeps the gesture's later events coming to this view.
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		}
		return true;
	}

	/** 把缩放限制在范围内，并让图片不离开显示区域（比区域小时居中） */
	private void limit() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		float[] v = new float[9];
		matrix.getValues(v);
		float s = v[Matrix.MSCALE_X], w = areaW(), h = areaH();
		// The current scale is read from MSCALE_X and pulled back into [minScale, 4 × minScale];
		// the rescale is about mid, the last pinch midpoint.
		float target = Math.max(minScale, Math.min(s, minScale * MAX_ZOOM));
		if (s > 0 && target != s) {
			matrix.postScale(target / s, target / s, mid.x, mid.y);
		}
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		matrix.postTranslate(offset(r.left, r.right, w), offset(r.top, r.bottom, h));
	}

	/**
	 * Returns the shift along one axis. Example: an image spanning -100 to 900 in a 1080 area is
	 * narrower than the area, so it moves by 40 + 100 = 140 and sits centred at 40 to 940. A wider
	 * image starting at 50 moves by -50 so its edge meets the area's edge; one ending short of
	 * size moves forward to meet the far edge.
	 */
	private static float offset(float start, float end, float size) {
		if (end - start <= size) return (size - (end - start)) / 2 - start;
		if (start > 0) return -start;
		if (end < size) return size - end;
		return 0;
	}
}
