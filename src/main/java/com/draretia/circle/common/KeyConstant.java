/*
 * Shared constants: numeric message-type codes, storage directories for recordings and downloads
 * under the SD card path, and string status codes.
 */
package com.draretia.circle.common;

import com.draretia.circle.util.SDCardUtils;

public class KeyConstant {

	// 发送的消息类型
	public final static int TXT = 1;
	public final static int LOCATION = 2;
	public final static int FILE = 3;
	public final static int IMAGE = 4;
	public final static int VOICE = 5;
	public final static int VIDEO = 6;
	/**
	 * Built once when the class loads, so it uses the SD card path as it was at that moment.
	 */
	public static final String RECORD_DIR_STRING = SDCardUtils
			.getSDCardPath() + "circle/record/";
	
	public static final String DOWNLOAD_DIR_STRING = SDCardUtils
			.getSDCardPath() + "circle/download/";
	
	public static final String NOT_OPEN = "0";
	public static final String OPENED = "1";
	public static final String IS_JINRONG = "-1";

}
