/*
 * A to-do notice for an application: order id, store, an int status, text and date, all read-only.
 * status reads 0 when the data omits it.
 */
package com.draretia.circle.entity;

/**
 * @desc: 待办通知
 */
public class TodoEntity {

	/**
	 * orderId is text and becomes the OrderDTO id.
	 */
	private String orderId;//申请id
	private String storeName;//商铺名称
	private int status;//2已处理
	private String comment;//内容
	private String applyDate;//申请时间

	public String getOrderId() {
		return orderId;
	}

	public String getStoreName() {
		return storeName;
	}

	public int getStatus() {
		return status;
	}

	public String getComment() {
		return comment;
	}

	public String getApplyDate() {
		return applyDate;
	}
}
