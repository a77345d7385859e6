/*
 * Serializable bill line, held in the items lists of PayDetailEntity and PaymentItem. Money and
 * quantity are doubles, while the last-month and this-month quantities and their names stay as
 * Strings. Every accessor stores or returns its field unchanged.
 */
package com.draretia.circle.entity;

import java.io.Serializable;

/**
 * 描述: 账户信息 账单概要
 */
public class Order implements Serializable{

	/**
	 * Doubles carry binary rounding, e.g. 0.1 + 0.2 is 0.30000000000000004, so a sum of amount
	 * across items may need rounding before display.
	 */
	private double amount;//item表中
	private String discountNote;//枚举
	
	private String id;
	private String itemName;//名称
	private String itemNum;//门面号
	/**
	 * Kept as text, so callers must parse it before doing any arithmetic with quantity.
	 */
	private String lastMonthQty;
	private String lastMonthQtyName;//枚举
	/**
	 * Stored apart from amount; no accessor here relates the two.
	 */
	private double oriAmount;
	/**
	 * Same field name as in PayDetailEntity; nothing in this class checks that the two agree.
	 */
	private String paymentId;
	private double quantity;
	private String quantityName;
	private String thisMonthQty;
	private String thisMonthQtyName;
	public double getAmount() {
		return amount;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public String getDiscountNote() {
		return discountNote;
	}
	public void setDiscountNote(String discountNote) {
		this.discountNote = discountNote;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getItemName() {
		return itemName;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	public String getItemNum() {
		return itemNum;
	}
	public void setItemNum(String itemNum) {
		this.itemNum = itemNum;
	}
	public String getLastMonthQty() {
		return lastMonthQty;
	}
	public void setLastMonthQty(String lastMonthQty) {
		this.lastMonthQty = lastMonthQty;
	}
	public String getLastMonthQtyName() {
		return lastMonthQtyName;
	}
	public void setLastMonthQtyName(String lastMonthQtyName) {
		this.lastMonthQtyName = lastMonthQtyName;
	}
	public double getOriAmount() {
		return oriAmount;
	}
	public void setOriAmount(double oriAmount) {
		this.oriAmount = oriAmount;
	}
	public String getPaymentId() {
		return paymentId;
	}
	public void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
	}
	public double getQuantity() {
		return quantity;
	}
	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}
	public String getQuantityName() {
		return quantityName;
	}
	public void setQuantityName(String quantityName) {
		this.quantityName = quantityName;
	}
	public String getThisMonthQty() {
		return thisMonthQty;
	}
	public void setThisMonthQty(String thisMonthQty) {
		this.thisMonthQty = thisMonthQty;
	}
	public String getThisMonthQtyName() {
		return thisMonthQtyName;
	}
	public void setThisMonthQtyName(String thisMonthQtyName) {
		this.thisMonthQtyName = thisMonthQtyName;
	}
	
}
