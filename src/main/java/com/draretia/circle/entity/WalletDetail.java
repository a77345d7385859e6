/*
 * Plain entry record held in Wallet's list, with pass-through accessors only.
 */
package com.draretia.circle.entity;

/**
 * @desc:钱包月收支明细
 */
public class WalletDetail {
    private String accountId ;
    /**
     * orderType is an int whose codes are not interpreted here; it reads 0 if never set.
     */
    private int orderType ;
    private String transationId ;

    private String remark ;

    /**
     * A double, so a sum of several entries carries binary rounding and may need rounding before
     * display.
     */
    private double amount ;

    /**
     * Held as text, so ordering or date arithmetic needs parsing first.
     */
    private String tradeDateText ;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public String getTransationId() {
        return transationId;
    }

    public void setTransationId(String transationId) {
        this.transationId = transationId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getTradeDateText() {
        return tradeDateText;
    }

    public void setTradeDateText(String tradeDateText) {
        this.tradeDateText = tradeDateText;
    }

}
