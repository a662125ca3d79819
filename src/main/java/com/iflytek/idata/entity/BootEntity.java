/*
 * Holds sid and ts from the constructor, while lat and lng start null.
 */
package com.iflytek.idata.entity;

public class BootEntity {

    public String sid;
    public long ts;
    public String lat;
    public String lng;

    public BootEntity(String sid, long ts) {
        this.sid = sid;
        this.ts = ts;
    }
}
