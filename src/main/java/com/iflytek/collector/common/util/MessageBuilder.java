package com.iflytek.collector.common.util;

import android.content.Context;
import android.os.Build;

import com.iflytek.collector.common.config.Version;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The upload message: {"sdk_ver", "logs": [records], "extra": {header params}} and the device
 * information sent beside it until the first upload succeeds.
 */
public class MessageBuilder {

    public static JSONObject buildMessage(JSONArray logs, JSONObject extraInfo) {
        JSONObject message = new JSONObject();
        try {
            message.put("sdk_ver", Version.getSdkVersion());
            message.put("logs", logs);
            if (extraInfo != null) {
                message.put("extra", extraInfo);
            }
        } catch (JSONException e) {
            Logger.e("Collector", "build message error", e);
        }
        return message;
    }

    /**
     * The header params (from the system config) as a JSON object; empty without them.
     */
    public static JSONObject buildExtraInfo(Context context, Map<String, String> extraParams) {
        return extraParams == null ? new JSONObject() : new JSONObject(extraParams);
    }

    public static JSONObject buildDeviceInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            info.put("appid", DeviceInfo.getAppId(context));
            info.put("os", "android");
            info.put("os_ver", Build.VERSION.RELEASE);
            info.put("model", Build.MODEL);
            info.put("manufacturer", Build.MANUFACTURER);
        } catch (JSONException e) {
            Logger.e("Collector", "build device info error", e);
        }
        return info;
    }
}
