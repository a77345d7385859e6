/*
 * A mall area with its id, name and stores; getStores returns the stored list itself, not a copy.
 */
package com.draretia.circle.entity;

import java.util.List;

/**
 * @desc: 商场及其店铺
 */
public class StoreMall {

	/**
	 * stores should not be null; callers add all of it to their lists.
	 */
	private int areaId;//区域id
	private String areaName;//区域名称
	private List<StoreDetail> stores;//店铺

	public int getAreaId() {
		return areaId;
	}

	public String getAreaName() {
		return areaName;
	}

	public List<StoreDetail> getStores() {
		return stores;
	}
}
