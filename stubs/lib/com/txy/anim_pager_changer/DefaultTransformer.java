// Stand-in for the anim_pager_changer library: the default page transformer, a plain slide that
// leaves the page as it is (support-v4 r7 has no ViewPager.PageTransformer, so this has the same shape).
package com.txy.anim_pager_changer;

import android.view.View;

public class DefaultTransformer {

	public DefaultTransformer() {
	}

	public void transformPage(View page, float position) {
		page.setTranslationX(0);
		page.setAlpha(1);
		page.setScaleX(1);
		page.setScaleY(1);
	}
}
