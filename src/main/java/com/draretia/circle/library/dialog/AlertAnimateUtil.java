/*
 * Maps a dialog gravity to its enter or exit animation resource: fades for CENTER, slides for
 * BOTTOM.
 */
package com.draretia.circle.library.dialog;

import android.view.Gravity;

import com.draretia.circle.R;

public class AlertAnimateUtil {
	private static final int INVALID = -1;

	static int getAnimationResource(int gravity, boolean isInAnimation) {
		switch (gravity) {
		case Gravity.CENTER:
			return isInAnimation ? R.anim.fade_in_center : R.anim.fade_out_center;
		case Gravity.BOTTOM:
			return isInAnimation ? R.anim.slide_in_bottom : R.anim.slide_out_bottom;
		}
		// Any other gravity returns -1, which is not a resource id.
		return INVALID;
	}
}
