/*
 * Holds one transaction record: amount, order number, time text and integer codes for payment way,
 * order status and settlement status. The class has only getters, so nothing in it ever sets these
 * fields.
 */
package com.draretia.circle.entity;

/**
 * @desc: 交易记录
 */
public class TransRecordEntity {

	/**
	 * orderstatus is all lower case as in its key. orderWay 1 微信, 2 支付宝, 3 POS.
	 */
	private double amount;//金额
	private String orderNo;//订单号
	private String tradeDateText;//交易时间
	private int orderWay;//支付方式
	private int orderstatus;//交易状态
	private int settleStatus;//结算状态

	/**
	 * amount is a double, so adding several amounts can carry binary rounding error.
	 */
	public double getAmount() {
		return amount;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public String getTradeDateText() {
		return tradeDateText;
	}

	public int getOrderWay() {
		return orderWay;
	}

	public int getOrderstatus() {
		return orderstatus;
	}

	public int getSettleStatus() {
		return settleStatus;
	}
}
