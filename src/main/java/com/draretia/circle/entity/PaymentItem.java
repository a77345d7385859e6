/*
 * Serializable payment summary for one store that holds its Order items, a sum and payment fields,
 * with plain accessors except getPayTime.
 */
package com.draretia.circle.entity;

import android.text.TextUtils;

import com.draretia.circle.util.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class PaymentItem implements Serializable {

	private double first_comm_account;
	private String storeNum;
	private ArrayList<Order> items;
	private int payStatus;
	private double sum;
	private String payTime;
	private String mall ;
	private String payWay ;

	public double getFirst_comm_account() {
		return first_comm_account;
	}

	public void setFirst_comm_account(double first_comm_account) {
		this.first_comm_account = first_comm_account;
	}

	public String getStoreNum() {
		return storeNum;
	}

	public void setStoreNum(String storeNum) {
		this.storeNum = storeNum;
	}

	public ArrayList<Order> getItems() {
		return items;
	}

	public void setItems(ArrayList<Order> items) {
		this.items = items;
	}

	public int getPayStatus() {
		return payStatus;
	}

	public void setPayStatus(int payStatus) {
		this.payStatus = payStatus;
	}

	public double getSum() {
		return sum;
	}

	public void setSum(double sum) {
		this.sum = sum;
	}

	public String getPayTime() {
		// A stored payTime is parsed and re-rendered through TimeUtils with "yyyy-MM-dd HH:mm".
		// When payTime is null or empty, the getter returns the current time from new Date(),
		// formatted by the one-argument dateToStr, so a missing time still yields a string instead
		// of null.
		return !TextUtils.isEmpty(payTime) ? TimeUtils.dateToStr(TimeUtils.strToDate(payTime, "yyyy-MM-dd HH:mm"), "yyyy-MM-dd HH:mm") : TimeUtils.dateToStr(new Date());
	}

	public void setPayTime(String payTime) {
		this.payTime = payTime;
	}

	public String getMall() {
		return mall;
	}

	public void setMall(String mall) {
		this.mall = mall;
	}

	public String getPayWay() {
		return payWay;
	}

	public void setPayWay(String payWay) {
		this.payWay = payWay;
	}
}
