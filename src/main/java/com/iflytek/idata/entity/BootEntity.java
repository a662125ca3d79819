package com.iflytek.idata.entity;

public class BootEntity {

    public String sidString;
    public long tsLong;
    public String lat;
    public String lng;

    public BootEntity(String sid, long ts) {
        this.sidString = sid;
        this.tsLong = ts;
    }
}
