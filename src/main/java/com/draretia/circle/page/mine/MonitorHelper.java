/*
 * Static helpers for the monitor screens: getIp takes the host out of an RTSP address, and
 * deleteOldFiles deletes a set of files.
 */
package com.draretia.circle.page.mine;

import android.text.TextUtils;

import java.io.File;

public class MonitorHelper {
	/**
	 * 获取地址
	 * @param address 例如：rtsp://127.0.0.1//live1.sdp
	 */
	public static String getIp(String address){
		String ip = "";
		if (TextUtils.isEmpty(address))return ip;
		
		// An address without rtsp is treated as a bare host and returned unchanged.
		if (!address.contains("rtsp")){
			return address;
		}else{
			int startIndex = address.indexOf("//");
			int lastIndex = address.lastIndexOf(":");
			int pathIndex = address.indexOf("/", startIndex + 2);
			// no port after the host: take everything up to the path, or to the end
			lastIndex = lastIndex <= startIndex ? (pathIndex < 0 ? address.length() : pathIndex):lastIndex;
			ip = address.substring(startIndex + 2, lastIndex);
			return ip;
		}
	}
	
	public static void deleteOldFiles(File[] listFile,String captureSavePath){
		if(listFile==null||listFile.length==0)return;
		for (int i = 0; i < listFile.length; i++) {
			listFile[i].delete();
		}
	}
}
