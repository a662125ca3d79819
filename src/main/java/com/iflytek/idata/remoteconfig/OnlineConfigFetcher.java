/*
 * Fetches the app's online parameters through the OnlineConfigTask hooks: buildRequestBody
 * supplies the form-style query and onConfigReceived applies the JSON reply. A reply with status
 * "1" saves the server's config time, replaces the stored online parameters, and posts them to the
 * main thread for the listener. A reply with status "0" empties the stored parameters, and the
 * saved time becomes the time field of the next request.
 */
package com.iflytek.idata.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.idata.CacheStore;
import com.iflytek.idata.OnlineConfigListener;
import com.iflytek.idata.config.CollectorConfig;
import com.iflytek.idata.util.CommonUtil;
import com.iflytek.idata.util.Logger;

import java.util.Iterator;

import org.json.JSONObject;

public class OnlineConfigFetcher extends OnlineConfigTask {

    // Delivers the received config to the listener on the main thread.
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (listener != null) {
                // msg.obj is always the params JSONObject posted by onConfigReceived.
                JSONObject json = (JSONObject) msg.obj;
                listener.onDataReceived(json);
            }
            super.handleMessage(msg);
        }
    };

    public OnlineConfigFetcher(Context appcontext, OnlineConfigListener listener, String type) {
        super(appcontext, listener, type);
    }

    @Override
    protected String buildRequestBody() {
        // This is 0 until a reply's time has been stored, giving for example
        // appid=A&time=0&type=T&source=daas.
        long lastConfigTime = CacheStore.getStatePrefs(appcontext).getLong("last_config_time", 0);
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
                // A missing or non-numeric time is only logged, and the params are still applied.
                try {
                    long configTime = Long.parseLong(lastTime);
                    Editor editor = CacheStore.getStatePrefs(appcontext).edit();
                    editor.putLong("last_config_time", configTime);
                    editor.apply();
                } catch (Exception e) {
                    Logger.debug("Collector", "parse last config time error");
                }
                // params is a string holding JSON, so it is parsed a second time. If it is absent,
                // getString throws and the outer catch logs the error, leaving the new time saved
                // but the stored params untouched.
                String params = json.getString("params");
                JSONObject jParams = new JSONObject(params);
                SharedPreferences preferences = CacheStore.getOnlineConfigPrefs(appcontext);
                Editor editor = preferences.edit();
                // Committing the clear first removes keys that are absent from the new params
                // before the new values are written through the same editor.
                editor.clear();
                editor.commit();
                Iterator<String> keys = jParams.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    editor.putString(key, jParams.getString(key));
                }
                editor.apply();
                if (listener != null) {
                    Message msg = new Message();
                    msg.obj = jParams;
                    handler.sendMessage(msg);
                }
            } else if ("0".equals(json.optString("status"))) {
                Editor editor = CacheStore.getOnlineConfigPrefs(appcontext).edit();
                editor.clear();
                editor.commit();
            }
        } catch (Throwable e) {
            Logger.error("Collector", "update online config failed", e);
        }
    }
}
