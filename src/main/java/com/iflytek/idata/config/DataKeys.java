package com.iflytek.idata.config;

/**
 * Keys of the session state in CacheStore.getStatePrefs.
 */
public class DataKeys {

    public static final String SESSION_ID = "session_id";
    public static final String START_MILLIS = "start_millis";
    public static final String END_MILLIS = "end_millis";
    public static final String DURATION = "duration";
}
