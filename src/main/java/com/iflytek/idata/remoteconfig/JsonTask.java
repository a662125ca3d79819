package com.iflytek.idata.remoteconfig;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.collector.common.Collector;
import com.iflytek.idata.CacheStore;
import com.iflytek.idata.config.CollectorConfig;
import com.iflytek.idata.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Raw JSON posted by the app. A low-priority one is kept in the free-log cache; a high-priority
 * one is sent at once, together with everything kept there, which is then deleted.
 */
public class JsonTask implements Runnable {

    private Context context;
    private JSONObject json;
    private boolean highPriority;

    public JsonTask(Context context, JSONObject json, boolean highPriority) {
        this.context = context;
        this.json = json;
        this.highPriority = highPriority;
    }

    @Override
    public void run() {
        try {
            if (!highPriority) {
                CacheStore.writeToFile(context, "," + json, CacheStore.getFreeLogCacheName(), true);
                return;
            }
            String cached = CacheStore.readFreeLogCache(context);
            JSONArray all = TextUtils.isEmpty(cached) ? new JSONArray()
                    : new JSONArray("[" + cached.substring(1) + "]");
            all.put(json);
            for (int i = 0; i < all.length(); i++) {
                Collector.send(CollectorConfig.extraParams, all.getJSONObject(i), "freelog");
            }
            CacheStore.deleteCache(context, CacheStore.getFreeLogCacheName());
        } catch (Exception e) {
            Logger.error("Collector", "post json data error:" + e);
        }
    }
}
