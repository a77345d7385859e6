/*
 * Converts dp values to pixels.
 */
package com.draretia.circle.util;

import android.content.Context;

/**
 * 单位换算。
 */
public class DensityUtils {

	public static int dp2px(Context context, float dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 15dp at density 1.5 is 22.5,
		// plus 0.5 gives 23.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
