/*
 * Serializable request pair of a store number and a billing month. Its only constructor sets both
 * together, and the setters can change either afterwards.
 */
package com.draretia.circle.entity;

import java.io.Serializable;

public class TnRequest implements Serializable {

    private String storeNum;
    private String belongMonth;

    public TnRequest(String storeNum, String belongMonth) {
        this.storeNum = storeNum;
        this.belongMonth = belongMonth;
    }

    public String getStoreNum() {
        return storeNum;
    }

    public void setStoreNum(String storeNum) {
        this.storeNum = storeNum;
    }

    public String getBelongMonth() {
        return belongMonth;
    }

    public void setBelongMonth(String belongMonth) {
        this.belongMonth = belongMonth;
    }
}
