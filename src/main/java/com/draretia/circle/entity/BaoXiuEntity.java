/*
 * One application type, pairing a code with a display name; both are read-only text.
 */
package com.draretia.circle.entity;

/**
 * @desc: 申请类型
 */
public class BaoXiuEntity {

	/**
	 * code is sent to the server as is; name is only shown.
	 */
	private String code;//类型编码
	private String name;//类型名称

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
