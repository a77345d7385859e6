/*
 * Read-only result of an electronic account lookup. Every field is text, so codes such as status
 * are compared with equals, not ==.
 */
package com.draretia.circle.entity;

import java.io.Serializable;

/**
 * @desc: 银行电子账户查询结果
 */
public class AccountQuery implements Serializable {

	/**
	 * Raw bank reply without the Circle envelope; retCode "000000" means success.
	 */
	private String retCode;//返回码
	private String retMsg;//返回信息
	private String status;//"1"已开户
	private String account;//账号

	public String getRetCode() {
		return retCode;
	}

	public String getRetMsg() {
		return retMsg;
	}

	public String getStatus() {
		return status;
	}

	public String getAccount() {
		return account;
	}
}
