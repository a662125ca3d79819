/*
 * Holds the signed-in user's token and uid; type defaults to "uid".
 */
package com.iflytek.aisched.ui.bean;

public class User {

	public String token;
	public String uid;
	public String type = "uid";

}
