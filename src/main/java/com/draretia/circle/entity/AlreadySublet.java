/*
 * Pairs a sublet authorisation id with the member's name. It is Serializable, so it can go into a
 * Bundle or an Intent.
 */
package com.draretia.circle.entity;

import java.io.Serializable;

/**
 * @desc: 已授权的转租人
 */
public class AlreadySublet implements Serializable {

	/**
	 * authId stays a string; callers join several with ",".
	 */
	private String authId;//授权id
	private String memberName;//转租人名称

	public String getAuthId() {
		return authId;
	}

	public String getMemberName() {
		return memberName;
	}
}
