/*
 * Follows the collect-money page to the POS terminal list and the payment QR code. A merchant who
 * has joined sees two terminals with label-prefixed fields, and a QR image that decodes to the
 * payment link carrying its merchant number. A merchant who has not joined sees the empty-POS
 * message, an empty list, a failure toast and no image.
 */
package com.draretia.circle.page.mine.myaccount;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.draretia.circle.AppTestRunner;
import com.draretia.circle.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static com.draretia.circle.TestEnv.*;
import static com.draretia.circle.page.mine.myaccount.MyAccountTest.fromMine;
import static com.draretia.circle.page.mine.myaccount.MyAccountTest.login;
import static org.junit.Assert.*;

/** E5 我的POS机, E6 收款二维码 (收款页之后的页面). */
@RunWith(AppTestRunner.class)
public class CollectMoneyTest {

	@Before
	public void setUp() {
		// Clears state left by other tests in the shared environment.
		reset();
	}

	@Test
	public void joinedMerchantSeesPosTerminalsAndQrCode() throws Exception {
		login("13800000000", "123456");
		// Reaches the page the way a user would, through the main page's mine tab.
		Activity collect = fromMine(R.id.btn_getMoney);
		assertTrue(collect instanceof CollectMoneyActivity);

		collect.findViewById(R.id.tv_pos).performClick();
		POSTerminalActivity pos = next(collect, POSTerminalActivity.class);
		ListView lv = (ListView) pos.findViewById(R.id.lv);
		// Terminals load asynchronously, so the test waits for both rows; the second terminal
		// carries a different status.
		await(() -> lv.getAdapter().getCount() == 2);
		assertEquals("编号：POS0001", text(row(lv, 0), R.id.tv_bianHao));
		assertEquals("型号：LANDI A8", text(row(lv, 0), R.id.tv_model));
		assertEquals("状态：租赁中", text(row(lv, 0), R.id.tv_bindingStatus));
		assertEquals("状态：修理中", text(row(lv, 1), R.id.tv_bindingStatus));
		assertEquals(View.GONE, pos.findViewById(R.id.tv_noPos).getVisibility());

		collect.findViewById(R.id.tv_erweimaPay).performClick();
		ErWeiMaPayActivity qr = next(collect, ErWeiMaPayActivity.class);
		ImageView iv = (ImageView) qr.findViewById(R.id.iv_erWeiMa);
		await(() -> iv.getDrawable() != null);
		// The QR image is checked by decoding it with ZXing instead of comparing pixels; it is
		// drawn 400 pixels wide.
		Bitmap bm = ((BitmapDrawable) iv.getDrawable()).getBitmap();
		assertEquals(400, bm.getWidth());
		int[] px = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		// RGBLuminanceSource ignores alpha, so a fully transparent pixel (0) would read as black
		// and hide the dark modules. Turning it opaque white restores the contrast the decoder
		// needs.
		for (int k = 0; k < px.length; k++) { // 透明的底按白色读
			px[k] = px[k] == 0 ? 0xffffffff : px[k];
		}
		String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px)))).getText();
		assertEquals("https://www.circle-portal.example/Circle/pay/qr.jhtml?merchant=A1001", url);
	}

	@Test
	public void merchantNotJoinedHasNoPosAndNoQrCode() {
		login("13900000002", "123456");
		// Built directly rather than through the collect page, which this merchant could not
		// reach.
		POSTerminalActivity pos = Robolectric.buildActivity(POSTerminalActivity.class).setup().get();
		await(() -> pos.findViewById(R.id.tv_noPos).getVisibility() == View.VISIBLE);
		assertEquals("您还没有POS机", text(pos, R.id.tv_noPos));
		assertEquals(0, ((ListView) pos.findViewById(R.id.lv)).getAdapter().getCount());

		ErWeiMaPayActivity qr = Robolectric.buildActivity(ErWeiMaPayActivity.class).setup().get();
		// The QR failure is reported only by a toast, so the test waits for that exact text.
		await(() -> "获取二维码失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(((ImageView) qr.findViewById(R.id.iv_erWeiMa)).getDrawable());
	}
}
