/*
 * Persists collected records as files in the app's private files directory and reads them back for
 * sending. Each add method converts an entity to JSON with JsonConverter and appends it with a
 * leading comma, so a cache file reads ",{...},{...}" and JsonConverter.readJsonArray can turn it
 * into an array by dropping the first character. Unfinished begin/end events are snapshotted to a
 * separate temp file, which saveTempEvents overwrites and mergeUnfinishedEvents later appends to
 * the event cache. addEvent also decides, through shouldSend, whether to run a send at once.
 */
package com.iflytek.idata;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.iflytek.idata.remoteconfig.SendTask;
import com.iflytek.idata.config.CollectorConfig;
import com.iflytek.idata.entity.BootEntity;
import com.iflytek.idata.entity.CloseEntity;
import com.iflytek.idata.entity.ErrorEntity;
import com.iflytek.idata.entity.EventEntity;
import com.iflytek.idata.util.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class CacheStore {

    /**
     * A missing file counts as length 0, so shouldSend treats an absent event cache like an empty
     * one.
     */
    public static long fileLength(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists())
            return 0;
        return file.length();
    }

    public static SharedPreferences getStatePrefs(Context context) {
        return context.getSharedPreferences("iFlyCollectorState", Context.MODE_PRIVATE);
    }

    public static String getErrorCacheName() {
        return "iFlyCollectorErrorCache";
    }

    public static String getFreeLogCacheName() {
        return "iFlyCollectorFreeLogCache";
    }

    public static String getBootCacheName() {
        return "iFlyCollectorBootCache";
    }

    public static void addBoot(Context context, BootEntity entity) {

        JSONObject bootJson = JsonConverter.bootToJson(entity);
        Logger.debug("Collector", "add boot :" + bootJson);

        // The leading comma makes each record one comma-separated item of the cache file; when the
        // conversion returns null, nothing is written.
        if (null != bootJson) {
            writeToFile(context, "," + bootJson.toString(), getBootCacheName(), true);
        }
    }

    public static String getCloseCacheName() {
        return "iFlyCollectorCloseCache";
    }

    public static void addClose(Context context, CloseEntity entity) {
        JSONObject closeJson = JsonConverter.closeToJson(entity);
        Logger.debug("Collector", "add close :" + closeJson);

        if (null != closeJson) {
            writeToFile(context, "," + closeJson.toString(), getCloseCacheName(), true);
        }

    }

    public static void addError(Context context, ErrorEntity entity) {

        // CollectorConfig.recordIndex works as a running counter shared by errors and events, and
        // each record takes the next value.
        entity.index = ++CollectorConfig.recordIndex;
        JSONObject errorJson = JsonConverter.errorToJson(entity);
        Logger.debug("Collector", "add error :" + errorJson);

        if (null != errorJson) {
            writeToFile(context, "," + errorJson.toString(), getErrorCacheName(), true);
        }

    }

    public static void addEvent(Context context, EventEntity entity) {

        entity.index = ++CollectorConfig.recordIndex;
        JSONObject eventJson = JsonConverter.eventToJson(entity);
        Logger.debug("Collector", "add event :" + eventJson);

        if (null != eventJson) {
            writeToFile(context, "," + eventJson.toString(), getEventCacheName(), true);
        }

        // Checked after the write, so the event just appended counts toward the size limit. The
        // send runs synchronously on the calling thread instead of being posted to a handler.
        if (shouldSend(context)) {
            new SendTask(context).run();
        }

    }

    /**
     * Null or empty content is skipped. Write failures are logged; true only when the content was
     * written.
     */
    public static boolean writeToFile(Context context, String content, String name, boolean append) {

        if (TextUtils.isEmpty(content)) {
            return false;
        }

        try {
            File filesDir = context.getFilesDir();
            // writeFileContent rethrows IOException, which the catch below turns into a false
            // result.
            writeFileContent(new File(filesDir, name), content, append);
            Logger.info("Collector", "write to file success");
            return true;

        } catch (Exception e) {
            Logger.error("Collector", "write to file error.");
            return false;
        }

    }

    /**
     * 保存未结束的事件
     */
    public static void saveTempEvents(Context context, Map<String, EventEntity> events) {

        // An empty map removes the temp file instead of writing an empty one, so
        // mergeUnfinishedEvents finds nothing to merge.
        if (null == events || events.isEmpty()) {
            Logger.info("Collector", "temp event map is empty, delete cache");
            deleteCache(context, getTempEventCacheName());
            return;
        }

        // Builds the same leading-comma format as the cache files; events whose conversion returns
        // null are skipped.
        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<String, EventEntity>> entrySet = events.entrySet();
        for (Map.Entry<String, EventEntity> entry : entrySet) {
            JSONObject eventJSON = JsonConverter.eventToJson(entry.getValue());
            if (eventJSON != null) {
                sb.append(",");
                sb.append(eventJSON.toString());
            }
        }

        // append=false overwrites the previous snapshot, so the file holds just the current open
        // set. If every conversion failed, nothing is written and the old snapshot stays.
        if (sb.length() > 0) {
            writeToFile(context, sb.toString(), getTempEventCacheName(), false);
        }
    }

    /**
     * Ignores null and swallows IOException from close, so cleanup in a finally block does not
     * replace an earlier result or exception.
     */
    private static void closeQuietly(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    private static void writeFileContent(File file, String content, boolean append) throws IOException {

        FileWriter fileWriter = null;
        try {
            // FileWriter encodes with the platform default charset, the same one the
            // InputStreamReader in readFile decodes with.
            fileWriter = new FileWriter(file, append);
            fileWriter.write(content);
            fileWriter.flush();

        } catch (IOException e) {
            // The exception is printed and rethrown; writeToFile reports it as false.
            e.printStackTrace();
            throw e;
        } finally {
            closeQuietly(fileWriter);
        }
    }

    public static String getEventCacheName() {
        return "iFlyCollectorEventCache";
    }

    public static String readFreeLogCache(Context context) {
        return readFile(context, getFreeLogCacheName());
    }

    /**
     * Returns the whole file as a string, an empty string for an empty file, and null when the
     * file is missing or reading fails. readJsonArray and mergeUnfinishedEvents check for both.
     */
    public static String readFile(Context context, String fileName) {

        FileInputStream is = null;
        InputStreamReader reader = null;
        StringWriter writer = null;

        try {
            is = context.openFileInput(fileName);

            reader = new InputStreamReader(is);
            char[] buffer = new char[1024];

            int len;
            writer = new StringWriter();

            // Reads in 1024-char chunks until read returns -1. Only len chars of each chunk are
            // copied, since a read may fill the buffer only partly.
            while (-1 != (len = reader.read(buffer))) {
                writer.write(buffer, 0, len);
            }
            return writer.toString();

        } catch (FileNotFoundException e) {
            // return null quietly!
        } catch (Throwable any) {
            Logger.exception("Collector", "read from local file error. ", any);
        } finally {
            closeQuietly(is);
            closeQuietly(reader);
            closeQuietly(writer);
        }

        return null;
    }

    public static SharedPreferences getOnlineConfigPrefs(
            Context context) {
        return context.getSharedPreferences("iFlyCollectorOnlineConfig", Context.MODE_PRIVATE);
    }

    /**
     * Null or empty names are ignored. Context.deleteFile on a file that does not exist just
     * returns false.
     */
    public static void deleteCache(Context context, String name) {
        if (!TextUtils.isEmpty(name)) {
            context.deleteFile(name);
        }
    }

    /**
     * Removes the four record caches that buildPendingJson reads; the free-log and temp event
     * files stay in place.
     */
    public static void clearAllCaches(Context context) {

        deleteCache(context, getBootCacheName());
        deleteCache(context, getEventCacheName());
        deleteCache(context, getErrorCacheName());
        deleteCache(context, getCloseCacheName());
    }

    public static SharedPreferences getSystemConfigPrefs(Context context) {
        return context.getSharedPreferences(
                "iFlyCollectorSystemConfig", Context.MODE_PRIVATE);
    }

    private static String getTempEventCacheName() {
        return "iFlyCollectorTempEventCache";
    }

    /**
     * Moves events left open by the last session into the event cache. The temp file already uses
     * the leading-comma format, so appending it keeps the event cache parseable. The temp file is
     * deleted only after the write succeeded.
     */
    public static void mergeUnfinishedEvents(Context context) {

        String cached = readFile(context, getTempEventCacheName());
        if (!TextUtils.isEmpty(cached)) {
            Logger.info("Collector", "merge unfinished events of last session " + cached);
            if (CacheStore.writeToFile(context, cached, getEventCacheName(), true)) {
                CacheStore.deleteCache(context, getTempEventCacheName());
            }
        }

    }

    /**
     * There are two triggers. The first needs a positive sendInterval and more than that many
     * milliseconds since last_send_time, e.g. interval 60000 with the last send 90000 ms ago gives
     * true. Otherwise, or when too little time has passed, the event cache must be at least
     * maxEventSize bytes. A missing last_send_time reads as 0, so with a positive interval the
     * time test passes at once.
     */
    private static boolean shouldSend(Context context) {

        if (CollectorConfig.sendInterval > 0) {
            long lastTime = CacheStore.getStatePrefs(context).getLong("last_send_time", 0);
            long interval = System.currentTimeMillis() - lastTime;
            if (interval > CollectorConfig.sendInterval) {
                return true;
            }
        }

        long eventsLength = fileLength(context, getEventCacheName());
        return eventsLength >= CollectorConfig.maxEventSize;

    }

}
