package com.iflytek.collector.common;

import android.content.Context;

import com.iflytek.collector.common.config.Config;
import com.iflytek.collector.common.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;

/**
 * Cache files of the log upload, one per log type in files/collector/, each holding records as
 * ",{...},{...}". A file that has reached Config.maxCacheSize is moved aside as name.<time>, at most
 * Config.maxFileCount files stay.
 */
public class CacheHelper {

    public static File getCacheDir(Context context) {
        File dir = new File(context.getFilesDir(), "collector");
        dir.mkdirs();
        return dir;
    }

    public static String getCachePath(Context context, String name) {
        return new File(getCacheDir(context), name).getPath();
    }

    public static boolean isFull(String path) {
        return new File(path).length() >= Config.maxCacheSize;
    }

    public static void writeCache(String path, String content, boolean append) throws IOException {
        FileOutputStream out = new FileOutputStream(path, append);
        try {
            out.write(content.getBytes("utf-8"));
        } finally {
            out.close();
        }
    }

    /**
     * The records of the file as an array; null when the file is missing, empty or unparseable.
     */
    public static JSONArray readCache(String path) {
        File file = new File(path);
        if (file.length() <= 1) {
            return null;
        }
        try {
            byte[] bytes = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int off = 0;
                while (off < bytes.length) {
                    off += in.read(bytes, off, bytes.length - off);
                }
            } finally {
                in.close();
            }
            return new JSONArray("[" + new String(bytes, "utf-8").substring(1) + "]");
        } catch (Exception e) {
            Logger.e("Collector", "read cache error", e);
            return null;
        }
    }

    /**
     * Moves the full file aside, drops the oldest moved files beyond Config.maxFileCount and
     * starts the file again with content. Returns the path now holding content.
     */
    public static String rotateCache(String path, String content) throws IOException {
        final File file = new File(path);
        file.renameTo(new File(path + "." + System.currentTimeMillis()));
        File[] old = file.getParentFile().listFiles((dir, name) -> name.startsWith(file.getName() + "."));
        if (old != null && old.length > Config.maxFileCount) {
            Arrays.sort(old);
            for (int i = 0; i < old.length - Config.maxFileCount; i++) {
                old[i].delete();
            }
        }
        writeCache(path, content, false);
        return path;
    }

    public static void delete(String path) {
        new File(path).delete();
    }

    public static void saveValue(Context context, String key, long value) {
        context.getSharedPreferences("iFlyCollectorCommon", Context.MODE_PRIVATE).edit()
                .putLong(key, value).apply();
    }
}
