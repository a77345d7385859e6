/*
 * One store inside a mall: id, store number and name, all read-only text.
 */
package com.draretia.circle.entity;

/**
 * @desc: 商场下的店铺
 */
public class StoreDetail {

	/**
	 * storeNum should not be null; callers compare it with equals.
	 */
	private String storeId;//店铺id
	private String storeNum;//铺位号
	private String storeName;//店铺名称

	public String getStoreId() {
		return storeId;
	}

	public String getStoreNum() {
		return storeNum;
	}

	public String getStoreName() {
		return storeName;
	}
}
