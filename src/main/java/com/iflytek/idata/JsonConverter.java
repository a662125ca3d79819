/*
 * Converts the collector's entities to JSONObjects and rebuilds the upload payload from the
 * comma-prefixed cache files that CacheStore writes. Each entity converter returns null when
 * JSONObject.put throws a JSONException, and CacheStore then skips that record. buildPendingJson
 * reads the boot, event, close and error caches as arrays and bundles the non-empty ones under one
 * object.
 */
package com.iflytek.idata;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.idata.entity.BootEntity;
import com.iflytek.idata.entity.CloseEntity;
import com.iflytek.idata.entity.ErrorEntity;
import com.iflytek.idata.entity.EventEntity;
import com.iflytek.idata.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverter {

    /**
     * Parses comma-separated "k=v" pairs. For example, "a=1,b=,=c,d" gives {a=1, b=""}: items with
     * no '=' or starting with '=' are skipped, a later duplicate key overwrites an earlier one,
     * and a value keeps any further '='. A null string throws inside the try and yields null.
     */
    public static Map<String, String> parseParams(String str) {
        try {
            Map<String, String> params = new HashMap<>();
            String[] all = str.split(",");
            for (String s : all) {
                int index = s.indexOf("=");
                if (index > 0 && index < s.length()) {
                    String key = s.substring(0, index);
                    String value = s.substring(index + 1);
                    params.put(key, value);
                }
            }
            return params;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    private static JSONArray readJsonArray(Context context, String name) {

        try {
            String data = CacheStore.readFile(context, name);
            // A file of at most one character, just the comma or nothing, holds no records, so
            // null keeps its key out of the payload.
            if (null == data || data.length() <= 1)
                return null;
            // Drops the leading comma and wraps the rest in brackets, so ",{"a":1},{"b":2}"
            // becomes "[{"a":1},{"b":2}]". Malformed content makes the JSONArray constructor
            // throw, and the catch turns that into null.
            data = data.substring(1);
            data = "[" + data + "]";
            return new JSONArray(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONObject buildPendingJson(Context context) {

        JSONObject json = new JSONObject();
        JSONArray firstBootInfoJson = readJsonArray(
                context, CacheStore.getBootCacheName());
        JSONArray eventsJson = readJsonArray(context, CacheStore.getEventCacheName());
        JSONArray closeInfoJson = readJsonArray(context,
                CacheStore.getCloseCacheName());
        JSONArray errorsJson = readJsonArray(context, CacheStore.getErrorCacheName());

        // Only non-null arrays become keys, so the payload can hold any subset of boot, close,
        // event and error.
        try {
            if (null != firstBootInfoJson)
                json.put("boot", firstBootInfoJson);
            if (null != closeInfoJson)
                json.put("close", closeInfoJson);
            if (null != eventsJson)
                json.put("event", eventsJson);
            if (null != errorsJson)
                json.put("error", errorsJson);
        } catch (JSONException e) {
            Logger.error("Collector", "package json error!");
            return null;
        }

        // No cache had records, so null tells the caller there is nothing to send.
        if (json.length() == 0) {
            return null;
        }

        return json;
    }

    public static JSONObject bootToJson(BootEntity entity) {
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();
            jsonObject.put("sid", entity.sid);
            jsonObject.put("ts", entity.ts);
            jsonObject.put("lat", entity.lat);
            jsonObject.put("lng", entity.lng);
            return jsonObject;
        } catch (JSONException e) {
            Logger.error("Collector", "close entity format error");
        }

        return null;
    }

    public static JSONObject closeToJson(CloseEntity closeEntity) {
        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject();
            jsonObject.put("sid", closeEntity.sid);
            // The close record's startTp goes out as "ts" and its duration as "dur", the same keys
            // that events use.
            jsonObject.put("ts", closeEntity.startTp);
            jsonObject.put("dur", closeEntity.duration);
            return jsonObject;
        } catch (JSONException e) {
            Logger.error("Collector", "close entity format error");
        }

        return null;
    }

    public static JSONObject errorToJson(ErrorEntity errorEntity) {

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("sid", errorEntity.sid);
            jsonObject.put("ts", errorEntity.startTp);
            jsonObject.put("msg", errorEntity.msg);
            jsonObject.put("app_ver", errorEntity.appver);
            jsonObject.put("type", errorEntity.errorType);
            jsonObject.put("index", errorEntity.index);
            // RAM and ROM sizes go into a nested "status" object rather than the top level.
            JSONObject obj = new JSONObject();
            obj.put("ram", errorEntity.ramSize);
            obj.put("rom", errorEntity.romSize);
            jsonObject.put("status", obj);
            return jsonObject;
        } catch (JSONException e) {
            Logger.error("Collector", "convert error to Json error.");
        }
        return null;
    }

    public static JSONObject eventToJson(EventEntity eventEntity) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("sid", eventEntity.sid);
            jsonObject.put("id", eventEntity.id);
            jsonObject.put("ts", eventEntity.startTp);

            // Optional fields (ext, udmap, mid, oid, uid) are written only when set. dur is
            // written only when positive, so a zero or negative duration is left out.
            if (!TextUtils.isEmpty(eventEntity.ext))
                jsonObject.put("ext", eventEntity.ext);
            if (null != eventEntity.udMap) {
                JSONObject udmapJson = new JSONObject();
                Iterator<Entry<String, String>> iterator = eventEntity.udMap
                        .entrySet().iterator();
                while (iterator.hasNext()) {
                    Entry<String, String> entry = iterator.next();
                    udmapJson.put(entry.getKey(), entry.getValue());
                }
                jsonObject.put("udmap", udmapJson);
            }
            jsonObject.put("type", eventEntity.type);
            if (!TextUtils.isEmpty(eventEntity.mid)) {
                jsonObject.put("mid", eventEntity.mid);
            }

            if (!TextUtils.isEmpty(eventEntity.oid)) {
                jsonObject.put("oid", eventEntity.oid);
            }

            if (!TextUtils.isEmpty(eventEntity.uid)) {
                jsonObject.put("uid", eventEntity.uid);
            }

            if (eventEntity.duration > 0)
                jsonObject.put("dur", eventEntity.duration);

            jsonObject.put("index", eventEntity.index);

        } catch (JSONException e) {
            Logger.error("Collector", "event format error");
            return null;
        }

        return jsonObject;

    }

}
