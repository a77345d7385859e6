/*
 * Camera connection record: id, name, address, credentials, port and store number, plus a snapshot
 * name. Unlike most entities here it has setters, so it can be built or edited field by field.
 */
package com.draretia.circle.entity;

import java.io.Serializable;

/**
 * @desc: 监控摄像头
 */
public class Monitor implements Serializable {

	/**
	 * snapShot is a local file name set by the client, never sent by the server.
	 */
	private String monitor_id;//监控id
	private String monitor_name;//名称
	private String monitor_addr;//ip或rtsp地址
	private String username;//用户名
	private String password;//密码
	/**
	 * port is text, so callers must parse it before using it as a number; an empty or non-numeric
	 * value is not rejected here.
	 */
	private String port;//端口
	private String storeNum;//铺位号
	private String snapShot;//截图文件名

	public String getMonitor_id() {
		return monitor_id;
	}

	public void setMonitor_id(String monitor_id) {
		this.monitor_id = monitor_id;
	}

	public String getMonitor_name() {
		return monitor_name;
	}

	public void setMonitor_name(String monitor_name) {
		this.monitor_name = monitor_name;
	}

	public String getMonitor_addr() {
		return monitor_addr;
	}

	public void setMonitor_addr(String monitor_addr) {
		this.monitor_addr = monitor_addr;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getStoreNum() {
		return storeNum;
	}

	public void setStoreNum(String storeNum) {
		this.storeNum = storeNum;
	}

	public String getSnapShot() {
		return snapShot;
	}

	/**
	 * Stores the name as given, with no check that such a file exists.
	 */
	public void setSnapShot(String snapShot) {
		this.snapShot = snapShot;
	}
}
