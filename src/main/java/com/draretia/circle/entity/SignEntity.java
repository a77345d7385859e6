/*
 * Bank reply to a signing-time query: return code, message and time, all held as text and compared
 * with equals.
 */
package com.draretia.circle.entity;

/**
 * @desc: 银行签约时间
 */
public class SignEntity {

	/**
	 * Raw bank reply; retCode "000000" means success.
	 */
	private String retCode;//返回码
	private String retMsg;//返回信息
	private String signTime;//签约时间

	public String getRetCode() {
		return retCode;
	}

	public String getRetMsg() {
		return retMsg;
	}

	public String getSignTime() {
		return signTime;
	}
}
