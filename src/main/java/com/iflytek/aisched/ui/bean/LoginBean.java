/*
 * Login response whose data holds the User token, uid and type.
 */
package com.iflytek.aisched.ui.bean;

public class LoginBean extends RespBean {
	public User data;
}
