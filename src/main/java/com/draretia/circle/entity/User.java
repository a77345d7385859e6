/*
 * Carries one member's profile as public fields, and is Serializable so the whole object can be
 * written to a stream and read back. Only some fields have getters; the rest are read directly.
 */
package com.draretia.circle.entity;

import java.io.Serializable;

/**
 * @desc: 用户信息
 */
public class User implements Serializable {

	/**
	 * Public fields, some read through getters too. phone is for display, phone2 the real
	 * mobile; email "null" (the text) means none.
	 */
	public String memberId;//会员id
	public String merchant_name;//商户名称
	public String realname;//真实姓名
	public String phone;//电话
	public String phone2;//手机号
	public String idCard;//身份证(显示)
	public String idCard2;//身份证号
	public String email;//邮箱
	public int certification;//0未认证 1认证中 2已认证
	public String logo;//头像
	public String registered_addr;//注册地址

	public String getMemberId() {
		return memberId;
	}

	public String getMerchant_name() {
		return merchant_name;
	}

	public String getRealname() {
		return realname;
	}

	public String getPhone() {
		return phone;
	}

	public String getPhone2() {
		return phone2;
	}

	/**
	 * Only the second id-card field has a getter; idCard, email, certification and logo are read
	 * through the public fields.
	 */
	public String getIdCard2() {
		return idCard2;
	}

	public String getRegistered_addr() {
		return registered_addr;
	}
}
