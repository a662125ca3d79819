/*
 * Public fields only and none initialized, so the strings start null and the numbers start at
 * zero.
 */
package com.iflytek.idata.entity;

public class ErrorEntity {

    public String sid;
    public long startTp;
    public String msg;
    public String appver;
    public String errorType;
    public int index;
    public long ramSize;
    public long romSize;
}
