/*
 * Read-only holder of a merchant's identity, location, document images and bank details. It has
 * only getters, so its values must be set by reflection, for example during JSON parsing. Being
 * Serializable lets it be passed whole.
 */
package com.draretia.circle.entity;

import java.io.Serializable;

/**
 * @desc: 商户认证资料
 */
public class AccountInfo implements Serializable {

	/**
	 * Image fields hold full URLs; areaId is an int so it compares with StoreMall.getAreaId() by ==.
	 */
	private String id;//账户id
	private String merchantName;//商户名称
	private String legalPerson;//法人
	/**
	 * Stored as text, so a trailing X check character or leading zeros stay intact.
	 */
	private String idCard;//身份证号
	private String mobile;//手机号
	private String address;//地址
	/**
	 * Kept as an int, so a missing value reads 0 rather than null.
	 */
	private int areaId;//区域id
	private String storeNum;//铺位号
	/**
	 * Also an int, so an absent type reads 0, which matches neither 1 nor 2.
	 */
	private int accountType;//1个体 2企业
	private String logoImg;//门头照
	private String idCardImg1;//身份证正面
	private String idCardImg2;//身份证反面
	private String idCardImg3;//手持身份证
	private String bankAccountImg;//银行卡照
	private String licenseImg;//营业执照
	/**
	 * accountName through bankCode form one bank-account group. All are text, so leading zeros in
	 * bankAccount are kept.
	 */
	private String accountName;//开户名
	private String bankAccount;//银行账号
	private String bankProvince;//开户省
	private String bankCity;//开户市
	private String bankCode;//银行编码

	public String getId() {
		return id;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public String getLegalPerson() {
		return legalPerson;
	}

	public String getIdCard() {
		return idCard;
	}

	public String getMobile() {
		return mobile;
	}

	public String getAddress() {
		return address;
	}

	public int getAreaId() {
		return areaId;
	}

	public String getStoreNum() {
		return storeNum;
	}

	public int getAccountType() {
		return accountType;
	}

	public String getLogoImg() {
		return logoImg;
	}

	public String getIdCardImg1() {
		return idCardImg1;
	}

	public String getIdCardImg2() {
		return idCardImg2;
	}

	public String getIdCardImg3() {
		return idCardImg3;
	}

	public String getBankAccountImg() {
		return bankAccountImg;
	}

	public String getLicenseImg() {
		return licenseImg;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getBankAccount() {
		return bankAccount;
	}

	public String getBankProvince() {
		return bankProvince;
	}

	public String getBankCity() {
		return bankCity;
	}

	public String getBankCode() {
		return bankCode;
	}
}
