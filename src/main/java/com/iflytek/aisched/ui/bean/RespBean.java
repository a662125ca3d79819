/*
 * Holds the common response fields desc, code and flag, which every response bean here inherits.
 * Its toString prints desc and code only.
 */
package com.iflytek.aisched.ui.bean;

public class RespBean {

	public String desc;
	public int code;
	public boolean flag;

	@Override
	public String toString() {
		return "RespBean{" +
				"desc='" + desc + '\'' +
				", code=" + code +
				'}';
	}
}
