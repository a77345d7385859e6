/*
 * A payment bill: ids and names as text, the amount as a double and the status as an int. The
 * object is read-only and Serializable, so it can be handed whole to another screen. time is a
 * plain string with no parsing here.
 */
package com.draretia.circle.entity;

import java.io.Serializable;

/**
 * @desc: 缴费单
 */
public class PayEntity implements Serializable {

	/**
	 * status 1 unpaid, 2 paid; time is only meaningful once paid.
	 */
	private String paymentId;//缴费单id
	private String storeName;//商铺名称
	private String mall;//商场
	private String monthBelong;//所属月份
	private double amount;//金额
	private int status;//状态
	private String time;//缴费时间

	public String getPaymentId() {
		return paymentId;
	}

	public String getStoreName() {
		return storeName;
	}

	public String getMall() {
		return mall;
	}

	public String getMonthBelong() {
		return monthBelong;
	}

	public double getAmount() {
		return amount;
	}

	public int getStatus() {
		return status;
	}

	public String getTime() {
		return time;
	}
}
