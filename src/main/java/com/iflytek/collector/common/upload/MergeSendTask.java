/*
 * Appends one new JSON record to a named cache file and uploads the cache in a single request.
 * When the file is not full, the record is appended and the whole file is reread as a JSON array.
 * Otherwise the record goes to the path returned by CacheHelper.rotateCache and is sent alone.
 * That resulting path is handed to Uploader, so a successful upload deletes exactly the file that
 * was sent.
 */
package com.iflytek.collector.common.upload;

import android.content.Context;

import com.iflytek.collector.common.CacheHelper;
import com.iflytek.collector.common.config.Config;
import com.iflytek.collector.common.util.Logger;
import com.iflytek.collector.common.util.MessageBuilder;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MergeSendTask implements Runnable {

    private Context context;
    private String cacheName;
    private JSONObject message;
    private Uploader uploader;
    private Map<String, String> extraParams;

    public MergeSendTask(Context context, Map<String, String> extraMap, JSONObject msg, String name) {
        this.context = context;
        this.extraParams = extraMap;
        this.message = msg;
        this.cacheName = name;
        uploader = new Uploader(context, cacheName);
    }

    public void run() {
        if (this.message == null) {
            Logger.w("Collector", " send message is empty!");
            return;
        }
        String path = CacheHelper.getCachePath(context, cacheName);
        JSONArray cacheArray = null;
        try {
            // 不超过大小合并旧数据，否则新建文件
            if (!CacheHelper.isFull(path)) {
                // The record is appended as text behind a comma and then the file is reread.
                // Records left over from earlier failed uploads therefore go out together with the
                // new one.
                CacheHelper.writeCache(path, "," + message.toString(), true);
                cacheArray = CacheHelper.readCache(path);
            } else {
                Logger.i("Collector",
                        "cache file size is overflow, don't merge this time");
                path = CacheHelper.rotateCache(path, "," + message.toString());
                cacheArray = new JSONArray();
                cacheArray.put(message);
            }
        } catch (Exception e) {
            // If writing or reading throws, cacheArray can stay null, and the null check below
            // then skips the upload.
            e.printStackTrace();
        }

        // This is reached when an exception came before any array was set, or when readCache
        // returned null. Nothing is uploaded in either case.
        if (cacheArray == null) {
            Logger.i("Collector", "nothing to send!");
            return;
        }
        JSONObject msgContent;
        // Only the salog and testsalog caches get extra info, built from the map given to the
        // constructor. Other caches send their records alone.
        if ("salog".equals(cacheName) || "testsalog".equals(cacheName)) {
            msgContent = MessageBuilder.buildMessage(cacheArray, MessageBuilder.buildExtraInfo(context, extraParams));
        } else {
            msgContent = MessageBuilder.buildMessage(cacheArray, null);
        }
        JSONObject deviceInfo = null;
        // 只在首次上传成功前附加设备信息
        if (Config.uploadCount < 1) {
            deviceInfo = MessageBuilder.buildDeviceInfo(context);
        }
        Logger.i("Collector", "send msg: " + msgContent);
        // When Config.skipExtra is set, device info is dropped even before the first successful
        // upload.
        uploader.upload(msgContent, Config.skipExtra ? null : deviceInfo,
                path);
    }
}
