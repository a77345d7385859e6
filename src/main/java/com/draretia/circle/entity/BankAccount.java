/*
 * Account-opening state plus the values needed to reach the bank: an institution number, an
 * encrypted parameter and a base address. All of them are read-only text.
 */
package com.draretia.circle.entity;

/**
 * @desc: 电子账户开户状态
 */
public class BankAccount {

	/**
	 * status is text: "1" no e-account yet, "2" has one. url is the bank base without trailing slash.
	 */
	private String status;//开户状态
	private String thirdCor;//第三方机构号
	private String encryptParameter;//加密参数
	private String url;//银行地址

	public String getStatus() {
		return status;
	}

	public String getThirdCor() {
		return thirdCor;
	}

	public String getEncryptParameter() {
		return encryptParameter;
	}

	public String getUrl() {
		return url;
	}
}
