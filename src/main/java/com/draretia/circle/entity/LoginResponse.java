/*
 * Login reply: a result string, an int flag and an error text. The flag reads 0 when the reply
 * omits it.
 */
package com.draretia.circle.entity;

/**
 * @desc: 登录返回
 */
public class LoginResponse {

	/**
	 * login is "success" or "failure"; modifyPWDFlag 1 forces a password change.
	 */
	private String login;//登录结果
	private int modifyPWDFlag;//是否需改密码
	private String error;//错误信息

	public String getLogin() {
		return login;
	}

	public int getModifyPWDFlag() {
		return modifyPWDFlag;
	}

	public String getError() {
		return error;
	}
}
