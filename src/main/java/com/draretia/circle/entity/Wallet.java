/*
 * Wallet summary with cash and rebate held as Strings, a totalNum count and a list of WalletDetail
 * entries. It is not Serializable, and nothing ties totalNum to the size of the list, so each
 * reads as the source set it.
 */
package com.draretia.circle.entity;

import java.util.List;

/**
 * @desc: 我的钱包
 *
 */
public class Wallet {
    private String cash ;
    private String rebate ;
    private int totalNum ;
    private List<WalletDetail> list ;


    public String getCash() {
        return cash;
    }

    public void setCash(String cash) {
        this.cash = cash;
    }

    public String getRebate() {
        return rebate;
    }

    public void setRebate(String rebate) {
        this.rebate = rebate;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    public List<WalletDetail> getList() {
        return list;
    }

    public void setList(List<WalletDetail> list) {
        this.list = list;
    }
}
