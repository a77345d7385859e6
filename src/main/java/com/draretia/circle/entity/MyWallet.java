/*
 * Wallet id with its available balance; the balance is a double and reads 0.0 when absent.
 */
package com.draretia.circle.entity;

/**
 * @desc: 我的钱包
 */
public class MyWallet {

	/**
	 * id is text, passed on as the walletId extra.
	 */
	private String id;//钱包id
	private double availableBalance;//可用余额

	public String getId() {
		return id;
	}

	public double getAvailableBalance() {
		return availableBalance;
	}
}
