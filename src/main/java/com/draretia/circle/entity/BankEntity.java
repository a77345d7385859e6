/*
 * One bank option: a code in id and a display name.
 */
package com.draretia.circle.entity;

/**
 * @desc: 银行
 */
public class BankEntity {

	/**
	 * id is the bank code sent back as bankCode.
	 */
	private String id;//银行编码
	private String bankName;//银行名称

	public String getId() {
		return id;
	}

	public String getBankName() {
		return bankName;
	}
}
