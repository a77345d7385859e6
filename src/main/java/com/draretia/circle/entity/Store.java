/*
 * Store record whose fields are public and named after the data keys, so code can read and write
 * them directly. Only storeId and store_num also have getters. subletList and isSubletStore
 * describe the store's sublet state.
 */
package com.draretia.circle.entity;

import java.io.Serializable;
import java.util.List;

/**
 * @desc: 商铺
 */
public class Store implements Serializable {

	/**
	 * Public fields named as the json keys; storefront_img is a path relative to the host.
	 */
	public String storeId;//商铺id
	public String store_num;//铺位号
	public String store_name;//商铺名称
	public String storefront_img;//商铺图片
	public int storeSubletSize;//转租人数
	public String phone;//电话
	public String store_addr;//地址
	public String area;//面积
	public String store_type;//经营类型
	public List<AlreadySublet> subletList;//转租人
	public boolean isSubletStore;//是否转租来的商铺
	public String introduction;//简介

	public String getStoreId() {
		return storeId;
	}

	public String getStore_num() {
		return store_num;
	}
}
