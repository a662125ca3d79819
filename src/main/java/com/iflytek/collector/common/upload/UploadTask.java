/*
 * Uploads the whole contents of one existing cache file without adding new records. The file is
 * read as a JSON array, wrapped into a message as MergeSendTask does, and passed to Uploader with
 * the file's path, so success deletes that file. Unlike MergeSendTask, the salog extra info comes
 * from the global Config.extraParams.
 */
package com.iflytek.collector.common.upload;

import android.content.Context;

import com.iflytek.collector.common.CacheHelper;
import com.iflytek.collector.common.config.Config;
import com.iflytek.collector.common.util.Logger;
import com.iflytek.collector.common.util.MessageBuilder;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadTask implements Runnable {

    private Context context;
    private String cacheName;
    private Uploader uploader;
    private File cacheFile;

    public UploadTask(Context context, File file, String name) {
        this.context = context;
        this.cacheName = name;
        this.cacheFile = file;
        uploader = new Uploader(context, cacheName);
    }

    public void run() {
        String cachePath = cacheFile.getPath();
        JSONArray cache = CacheHelper.readCache(cachePath);
        // If readCache returns null, nothing is sent and the file stays on disk.
        if (cache != null) {
            JSONObject deviceInfo = null;
            // 只在首次上传成功前附加设备信息
            if (Config.uploadCount < 1) {
                deviceInfo = MessageBuilder.buildDeviceInfo(context);
            }
            JSONObject message;
            // Only the salog and testsalog caches carry extra info. Every other cache name gets a
            // message with no extra info.
            if ("salog".equals(cacheName) || "testsalog".equals(cacheName)) {
                message = MessageBuilder.buildMessage(cache, MessageBuilder.buildExtraInfo(context, Config.extraParams));
            } else {
                message = MessageBuilder.buildMessage(cache, null);
            }
            Logger.i("Collector", "send msg: " + message);
            uploader.upload(message, Config.skipExtra ? null : deviceInfo, cachePath);
        }
    }
}
