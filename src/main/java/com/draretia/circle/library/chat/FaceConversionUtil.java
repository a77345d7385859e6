/*
 * A lazily made singleton, created under the class lock. getExpressionString wraps the text in a
 * SpannableString with no spans and turns null into an empty string.
 */
package com.draretia.circle.library.chat;

import android.content.Context;
import android.text.SpannableString;

/**
 * 表情转换：res 里没有表情图片，文字原样返回。
 */
public class FaceConversionUtil {

	private static FaceConversionUtil instance;

	private FaceConversionUtil() {
	}

	public static synchronized FaceConversionUtil getInstance() {
		if (instance == null) {
			instance = new FaceConversionUtil();
		}
		return instance;
	}

	public SpannableString getExpressionString(Context context, String text) {
		return new SpannableString(text == null ? "" : text);
	}
}
