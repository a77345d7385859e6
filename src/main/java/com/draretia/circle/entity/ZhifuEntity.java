/*
 * Groups an AccountInfo object with an authInfo string and two int status fields, each with a
 * plain getter and setter. It is not Serializable, and the ints read 0 when never set, so a stored
 * 0 cannot be told apart from an absent value.
 */
package com.draretia.circle.entity;

public class ZhifuEntity {

    private AccountInfo accountInfo;
    private String authInfo;
    private int editStatus;
    private int status;

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public void setAccountInfo(AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    public String getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(String authInfo) {
        this.authInfo = authInfo;
    }

    public int getEditStatus() {
        return editStatus;
    }

    public void setEditStatus(int editStatus) {
        this.editStatus = editStatus;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
