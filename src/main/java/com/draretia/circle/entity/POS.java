/*
 * POS terminal: code and model as text, and a status int that reads 0 when absent.
 */
package com.draretia.circle.entity;

/**
 * @desc: POS终端
 */
public class POS {

	/**
	 * status: 1 未租赁, 2 租赁中, 3 修理中, 4 冻结, 5 已遗失.
	 */
	private String posCode;//编号
	private String posModel;//型号
	private int status;//状态

	public String getPosCode() {
		return posCode;
	}

	public String getPosModel() {
		return posModel;
	}

	public int getStatus() {
		return status;
	}
}
