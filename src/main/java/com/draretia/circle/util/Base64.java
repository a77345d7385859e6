/*
 * Thin wrapper over android.util.Base64.
 */
package com.draretia.circle.util;

/**
 * 标准 Base64（带填充、不换行），用于 HTTP Basic 认证头。
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		// NO_WRAP leaves out line breaks, which a single-line header value needs.
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
