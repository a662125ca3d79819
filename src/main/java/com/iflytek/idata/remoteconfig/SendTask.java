/*
 * Uploads all pending cached records in one batch. sendMessages builds the JSON from CacheStore
 * and sends it through Collector with the extra params and log type. It then stores the send time
 * and clears every cache. It runs via run as a thread, and SessionResumeTask also calls it
 * directly on its own thread.
 */
package com.iflytek.idata.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;

import com.iflytek.collector.common.Collector;
import com.iflytek.idata.CacheStore;
import com.iflytek.idata.JsonConverter;
import com.iflytek.idata.config.CollectorConfig;
import com.iflytek.idata.util.Logger;

import org.json.JSONObject;

public class SendTask extends Thread {
    private Context context;

    public SendTask(Context context) {
        // Keeping the application context means the thread holds no reference to an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * synchronized locks only this instance, so separate SendTask objects do not exclude each
     * other.
     */
    synchronized void sendMessages() {
        try {
            JSONObject jsonObj = JsonConverter.buildPendingJson(context);

            if (jsonObj == null) {
                Logger.debug("Collector", "nothing to send");
                return;
            }

            Logger.debug("Collector", "send message " + jsonObj);
            // testLogEnabled picks the log type, "testsalog" or "salog".
            String logType = CollectorConfig.testLogEnabled ? "testsalog" : "salog";

            Collector.send(CollectorConfig.extraParams, jsonObj, logType);

            SharedPreferences.Editor editor = CacheStore.getStatePrefs(context).edit();
            editor.putLong("last_send_time", System.currentTimeMillis());
            editor.apply();

            // Caches are cleared only after Collector.send returns without throwing. Any Throwable
            // skips both the timestamp and the clear, leaving the records for a later send.
            CacheStore.clearAllCaches(context);
        } catch (Throwable t) {
            Logger.warn("Collector", "send message error", t);
        }
    }

    @Override
    public void run() {
        try {
            sendMessages();
        } catch (Exception e) {
            Logger.error("Collector", "send data error:" + e);
        }
    }
}
