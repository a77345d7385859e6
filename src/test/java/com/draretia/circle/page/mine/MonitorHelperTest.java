/*
 * Checks MonitorHelper's two static utilities: getIp returns the host of an address with or
 * without scheme, port and path, and "" for ""; deleteOldFiles removes every listed file and
 * returns normally for a null array.
 */
package com.draretia.circle.page.mine;

import com.draretia.circle.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

import static org.junit.Assert.*;

/** H6 摄像头地址取主机, 删除旧截图. */
@RunWith(AppTestRunner.class)
public class MonitorHelperTest {

	@Test
	public void hostOfAnAddressAndOldFilesDeleted() throws Exception {
		assertEquals("192.168.1.64", MonitorHelper.getIp("rtsp://192.168.1.64:554/live1.sdp"));
		assertEquals("192.168.1.64", MonitorHelper.getIp("192.168.1.64"));
		assertEquals("127.0.0.1", MonitorHelper.getIp("rtsp://127.0.0.1//live1.sdp"));
		assertEquals("", MonitorHelper.getIp(""));

		File a = File.createTempFile("cap", ".jpg"), b = File.createTempFile("cap", ".jpg");
		MonitorHelper.deleteOldFiles(new File[] {a, b}, a.getParent());
		assertFalse(a.exists() || b.exists());
		MonitorHelper.deleteOldFiles(null, a.getParent());
	}
}
