/*
 * Serializable store profile of seven String fields, each with a plain getter and setter that
 * store or return the value unchanged, so a field that was never set reads null. The accessors are
 * declared in a different order from the fields, which does not change behaviour.
 */
package com.draretia.circle.entity;

import java.io.Serializable;

public class StoreBasicInfo implements Serializable {

    private String merchant_name;//店铺名称
    private String remarks; //商户介绍
    private String phone_num;//电话
    /**
     * Holds whatever string the source gives; nothing here loads or checks it.
     */
    private String store_img;//商户与商场合照
    private String merchant_num;//商户唯一标识号
    private String principal_aq;//安全负责人
    private String principal_yw;//业务负责人

    public String getMerchant_name() {
        return merchant_name;
    }

    public void setMerchant_name(String merchant_name) {
        this.merchant_name = merchant_name;
    }

    public String getPrincipal_yw() {
        return principal_yw;
    }

    public void setPrincipal_yw(String principal_yw) {
        this.principal_yw = principal_yw;
    }

    public String getMerchant_num() {
        return merchant_num;
    }

    public void setMerchant_num(String merchant_num) {
        this.merchant_num = merchant_num;
    }

    public String getPrincipal_aq() {
        return principal_aq;
    }

    public void setPrincipal_aq(String principal_aq) {
        this.principal_aq = principal_aq;
    }

    public String getStore_img() {
        return store_img;
    }

    public void setStore_img(String store_img) {
        this.store_img = store_img;
    }

    public String getPhone_num() {
        return phone_num;
    }

    public void setPhone_num(String phone_num) {
        this.phone_num = phone_num;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

}
