package com.draretia.circle;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** H11 微博分享回调: 清单里声明, 由分享 SDK 按类名启动. */
@RunWith(RobolectricTestRunner.class)
public class WBShareActivityTest {

	@Test
	public void declaredAndStartedByTheShareSdk() {
		Intent i = new Intent().setClassName("com.draretia.circle", "com.draretia.circle.WBShareActivity");
		assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0));
		WBShareActivity a = Robolectric.buildActivity(WBShareActivity.class, i).setup().get();
		assertFalse(a.isFinishing());
	}
}
