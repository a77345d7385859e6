package com.draretia.circle.library.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情转换：把文字里的表情码[emoji_N]替换成同名drawable（R.drawable.emoji_N）的图片。
 * 找不到对应图片的表情码原样保留。
 */
public class FaceConversionUtil {

	private static final Pattern FACE = Pattern.compile("\\[(emoji_\\d+)\\]");
	private static FaceConversionUtil instance;

	private FaceConversionUtil() {
	}

	public static synchronized FaceConversionUtil getInstace() {
		if (instance == null) {
			instance = new FaceConversionUtil();
		}
		return instance;
	}

	@SuppressWarnings("deprecation")
	public SpannableString getExpressionString(Context context, String text) {
		SpannableString span = new SpannableString(text == null ? "" : text);
		// 表情图片与文字同高
		int size = (int) (20 * context.getResources().getDisplayMetrics().scaledDensity);
		Matcher m = FACE.matcher(span);
		while (m.find()) {
			int resId = context.getResources().getIdentifier(m.group(1), "drawable", context.getPackageName());
			if (resId == 0) {
				continue;
			}
			Drawable d = context.getResources().getDrawable(resId);
			d.setBounds(0, 0, size, size);
			span.setSpan(new ImageSpan(d), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return span;
	}
}
