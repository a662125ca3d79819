/*
 * Fetches system settings through the OnlineConfigTask hooks: buildRequestBody sends the stored
 * system-config time, and onConfigReceived stores selected settings from the reply. Status "1"
 * saves the reply's time, clears the system-config preferences, and writes up to three numeric
 * limits plus the header_params string. Status "0" only clears those preferences. Whatever the
 * status, a reply processed without an exception ends by recording the current time as
 * last_check_time.
 */
package com.iflytek.idata.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.iflytek.idata.CacheStore;
import com.iflytek.idata.OnlineConfigListener;
import com.iflytek.idata.config.CollectorConfig;
import com.iflytek.idata.util.CommonUtil;
import com.iflytek.idata.util.Logger;

import org.json.JSONObject;

public class SysConfigFetcher extends OnlineConfigTask {

    public SysConfigFetcher(Context appcontext, OnlineConfigListener listener, String type) {
        super(appcontext, listener, type);
    }

    @Override
    protected String buildRequestBody() {
        // Read from its own key, which onConfigReceived fills from the reply's last_config_time;
        // the value is 0 before the first reply.
        long lastConfigTime = CacheStore.getStatePrefs(appcontext).getLong("last_sys_config_update_time", 0);
        StringBuilder sbBody = new StringBuilder();
        sbBody.append("appid=").append(CommonUtil.getAppId(appcontext));
        sbBody.append("&time=").append(lastConfigTime);
        sbBody.append("&type=").append(type);
        sbBody.append("&source=").append(CollectorConfig.source);
        return sbBody.toString();
    }

    @Override
    protected void onConfigReceived(JSONObject json) {
        try {
            if ("1".equals(json.optString("status"))) {
                String lastTime = json.optString("last_config_time");
                try {
                    long configTime = Long.parseLong(lastTime);
                    Editor editor = CacheStore.getStatePrefs(appcontext).edit();
                    editor.putLong("last_sys_config_update_time", configTime);
                    editor.apply();
                } catch (Exception e) {
                    Logger.debug("Collector", "parse last config time error");
                }
                String params = json.getString("params");
                JSONObject jParams = new JSONObject(params);
                Editor editor = CacheStore.getSystemConfigPrefs(appcontext).edit();
                editor.clear();
                // The clear is committed first so that settings missing from this reply do not
                // survive from the previous one; the puts below reuse this editor.
                editor.commit();

                // Each numeric setting is parsed in its own try, so a bad value drops only that
                // key. For example, with max_cache_size "abc" and send_interval "60000", only
                // send_interval = 60000 is stored. optString returns "" for a missing key, and
                // that key is skipped.
                String maxCacheSize = jParams.optString("max_cache_size");
                try {
                    if (!TextUtils.isEmpty(maxCacheSize)) {
                        editor.putLong("max_cache_size", Long.parseLong(maxCacheSize));
                    }
                } catch (Exception e) {
                    Logger.debug("Collector", "parse max cache size error");
                }

                String sessionRestartInterval = jParams.optString("session_restart_interval");
                try {
                    if (!TextUtils.isEmpty(sessionRestartInterval)) {
                        editor.putLong("session_restart_interval", Long.parseLong(sessionRestartInterval));
                    }
                } catch (Exception e) {
                    Logger.debug("Collector", "parse session restart interval error");
                }

                String sendInterval = jParams.optString("send_interval");
                try {
                    if (!TextUtils.isEmpty(sendInterval)) {
                        editor.putLong("send_interval", Long.parseLong(sendInterval));
                    }
                } catch (Exception e) {
                    Logger.debug("Collector", "parse send interval error");
                }

                String headerParams = jParams.optString("header_params");
                if (!TextUtils.isEmpty(headerParams)) {
                    editor.putString("header_params", headerParams);
                }

                editor.commit();
            } else if ("0".equals(json.optString("status"))) {
                Editor editor = CacheStore.getSystemConfigPrefs(appcontext).edit();
                editor.clear();
                editor.apply();
            }
            // Reached for any status, including values other than "0" and "1". An exception above,
            // such as a missing params field, skips this step and only prints the stack trace,
            // though the reply's time may already be saved.
            long currentTimeMillis = System.currentTimeMillis();
            Editor editor = CacheStore.getStatePrefs(appcontext).edit();
            editor.putLong("last_check_time", currentTimeMillis);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
