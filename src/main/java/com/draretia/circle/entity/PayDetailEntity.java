/*
 * Bill detail record that holds its Order items together with total, original and discount
 * amounts, payment status and timing, and month fields. Unlike Order, it is not Serializable.
 * Every accessor is a plain pass-through, so no total is computed from the items here.
 */
package com.draretia.circle.entity;

import java.util.List;

public class PayDetailEntity {
	

	/**
	 * canPay and paymentStatus are ints whose codes are not interpreted in this class; both read 0
	 * when never set.
	 */
	private int canPay;

	/**
	 * The three amounts are set independently, and nothing here enforces any arithmetic relation
	 * among totalAmount, oriTotalAmount and disCountAmount.
	 */
	private double disCountAmount;
	/**
	 * Month values are Strings kept in whatever format the source supplies; no parsing happens
	 * here.
	 */
	private String earliestMonth;
	private List<Order> items;
	private String monthBelong;

	private double oriTotalAmount;

	private String paymentId;
	private int paymentStatus;
	private String paymentTime;
	private String paymentWay;

	private String tenantry;
	private double totalAmount;


	public int getCanPay() {
		return canPay;
	}

	public void setCanPay(int canPay) {
		this.canPay = canPay;
	}

	public double getDisCountAmount() {
		return disCountAmount;
	}

	public void setDisCountAmount(double disCountAmount) {
		this.disCountAmount = disCountAmount;
	}

	public String getEarliestMonth() {
		return earliestMonth;
	}

	public void setEarliestMonth(String earliestMonth) {
		this.earliestMonth = earliestMonth;
	}

	public List<Order> getItems() {
		return items;
	}

	public void setItems(List<Order> items) {
		this.items = items;
	}

	public String getMonthBelong() {
		return monthBelong;
	}

	public void setMonthBelong(String monthBelong) {
		this.monthBelong = monthBelong;
	}

	public double getOriTotalAmount() {
		return oriTotalAmount;
	}

	public void setOriTotalAmount(double oriTotalAmount) {
		this.oriTotalAmount = oriTotalAmount;
	}

	public String getPaymentId() {
		return paymentId;
	}

	public void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
	}

	public int getPaymentStatus() {
		return paymentStatus;
	}

	public void setPaymentStatus(int paymentStatus) {
		this.paymentStatus = paymentStatus;
	}

	public String getPaymentTime() {
		return paymentTime;
	}

	public void setPaymentTime(String paymentTime) {
		this.paymentTime = paymentTime;
	}

	public String getPaymentWay() {
		return paymentWay;
	}

	public void setPaymentWay(String paymentWay) {
		this.paymentWay = paymentWay;
	}

	public String getTenantry() {
		return tenantry;
	}

	public void setTenantry(String tenantry) {
		this.tenantry = tenantry;
	}

	public double getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(double totalAmount) {
		this.totalAmount = totalAmount;
	}
}
