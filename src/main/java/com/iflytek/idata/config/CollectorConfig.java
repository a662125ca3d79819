/*
 * Process-wide settings and runtime state kept in mutable static fields. There is no instance
 * state: any code reads and writes these fields directly. Only the fields marked volatile get
 * cross-thread visibility guarantees.
 */
package com.iflytek.idata.config;

import java.util.Map;

public class CollectorConfig {

    public static Map<String, String> extraParams = null;
    public static volatile String source = "daas";
    public static volatile String sessionId = "";
    public static String channel = "";
    public static String userId = null;
    public static String deviceToken = null;
    public static boolean testLogEnabled = false;
    public static String logConfigUrl = "http://logconf.collector.example/logconfig";
    /**
     * Twelve hours in milliseconds: 12*60*60*1000 = 43,200,000. The product is computed in int and
     * fits before it is widened to long.
     */
    public static long configUpdateInterval = 12 * 60 * 60 * 1000;
    /**
     * Twenty-four hours is 86,400,000 ms, which is still within int range.
     */
    public static long sysConfigCheckInterval = 24 * 60 * 60 * 1000;
    public static volatile String activityName = "";
    public static volatile int recordIndex;
    public static Boolean trackActivityPages = false;
    public static Boolean realtimeEnabled = false;
    public static Boolean wifiOnly = false;
    public static boolean debugEnabled = false;
    public static Boolean encryptEnabled = false;
    public static Boolean autoUploadEnabled = true;
    /**
     * 30,000 ms; the L suffix makes this product a long.
     */
    public static long sessionTimeout = 30 * 1000L;
    public static boolean firstResume = true;

    public static volatile boolean userLoggedIn = false;
    public static int maxTextLength = 2048;

    public static long maxCacheBytes = 8 * 1024L;

    public static long maxEventSize = 20 * 1024L;

    public static long firstResumeTime = -1;
    public static long sendInterval = -1;
    public static Long sessionStartTime = -1L;
    public static int sendCount = 0;

}
