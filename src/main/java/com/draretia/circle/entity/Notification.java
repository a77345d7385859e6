/*
 * Serializable notice record of five String fields with plain accessors and no parsing or
 * conversion. The getters and setters keep the trailing underscore of createDate_ and modifyDate_,
 * so anything that maps by bean or field name sees those exact names. Here id is a String, unlike
 * Apply's int id.
 */
package com.draretia.circle.entity;

import java.io.Serializable;

/**
 * @desc: 公告实体类
 *
 */
public class Notification implements Serializable {
    private String createDate_;
    private String id;
    private String modifyDate_;
    private String shortTitle;
    private String title;

    public String getCreateDate_(){
        return this.createDate_;
    }

    public void setCreateDate_(String createDate_){
        this.createDate_ = createDate_;
    }

    public String getId(){
        return this.id;
    }
    public void setId(String id){
        this.id = id;
    }


    public String getModifyDate_(){
         return this.modifyDate_;
    }

    public void setModifyDate_(String modifyDate_){
        this.modifyDate_ = modifyDate_;
    }

    public String getShortTitle(){
        return this.shortTitle;
    }

    public void setShortTitle(String shortTitle){
        this.shortTitle = shortTitle;
    }


    public String getTitle(){
         return this.title;
    }

    public void setTitle(String title){
        this.title = title;
    }

}
