/*
 * Public fields only: sid, startTp and duration, all left at their defaults.
 */
package com.iflytek.idata.entity;

public class CloseEntity {

    public String sid;
    public long startTp;
    public long duration;
}
