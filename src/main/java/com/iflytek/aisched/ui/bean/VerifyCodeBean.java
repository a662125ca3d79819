/*
 * Response with no fields beyond the inherited desc, code and flag.
 */
package com.iflytek.aisched.ui.bean;

public class VerifyCodeBean extends RespBean {
}
