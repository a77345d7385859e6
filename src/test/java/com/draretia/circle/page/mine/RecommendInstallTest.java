package com.draretia.circle.page.mine;

import android.content.Intent;

import com.draretia.circle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** B9 推荐安装: 分享推荐语给朋友. */
@RunWith(RobolectricTestRunner.class)
public class RecommendInstallTest {

	@Test
	public void shareSendsTheRecommendationThroughTheSystemChooser() {
		RecommendInstallActivity a = Robolectric.buildActivity(RecommendInstallActivity.class).setup().get();
		a.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(a.getString(R.string.app_name)));
		a.findViewById(R.id.back).performClick();
		assertTrue(a.isFinishing());
	}
}
