package com.iflytek.collector.common;

import android.content.Context;

import com.iflytek.collector.common.config.Config;
import com.iflytek.collector.common.upload.MergeSendTask;
import com.iflytek.collector.common.upload.UploadTask;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * The log upload side of the collector. Every call runs on the caller's thread (the collector's
 * HandlerThread), so merges and uploads of one cache never overlap.
 */
public class Collector {

    private static Context context;

    /**
     * Uploads every cache file left from earlier runs: a file kept after a failed upload, or one
     * moved aside by CacheHelper.rotateCache.
     */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        File[] files = CacheHelper.getCacheDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                int dot = name.indexOf('.');
                new UploadTask(context, file, dot < 0 ? name : name.substring(0, dot)).run();
            }
        }
    }

    public static void setCacheSize(int sizeMb) {
        Config.maxCacheSize = sizeMb * 1024L * 1024L;
    }

    public static void setHeaderParams(Map<String, String> params) {
        Config.extraParams = params;
    }

    /**
     * Adds msg to the cache of logType and uploads that cache.
     */
    public static void send(Map<String, String> extraParams, JSONObject msg, String logType) {
        new MergeSendTask(context, extraParams, msg, logType).run();
    }
}
