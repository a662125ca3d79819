/*
 * Mutable record for one tracked event, with public fields and string constants for its type
 * values. The info-based constructor copies the event data from an EventInfo, and the other
 * constructor sets only id.
 */
package com.iflytek.idata.entity;

import com.iflytek.idata.IFlyCollector;

import java.util.Map;

public class EventEntity {

    public static final String TYPE_BIND_USER_ID = "user_login";
    public static final String TYPE_UNBIND_USER_ID = "user_logout";
    public static final String TYPE_PAGE = "page";
    public static final String TYPE_CUSTOM = "custom";
    public static final String TYPE_ACCOUNT = "account";

    public String sid;
    public int index;
    public String type;
    public String mid;
    public String oid;
    public String id;
    public String ext;
    public long duration;
    public String uid;
    public long startTp;
    public Map<String, String> udMap;

    public EventEntity(IFlyCollector.EventInfo info) {
        this.id = info.getEventId();
        this.ext = info.getExtension();
        this.mid = info.getModuleId();
        this.oid = info.getObjectId();
        this.duration = info.getDuration();
        this.udMap = info.getUdMap();
    }

    /**
     * Any field that a constructor does not set keeps its Java default: null for strings and the
     * map, and zero for numbers.
     */
    public EventEntity(String eventId) {
        this.id = eventId;
    }
}
