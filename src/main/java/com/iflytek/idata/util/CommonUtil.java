package com.iflytek.idata.util;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import com.iflytek.idata.config.CollectorConfig;

public class CommonUtil {

    /**
     * A null message becomes empty; a longer one is cut to CollectorConfig.maxTextLength
     * characters.
     */
    public static String formatMessage(String msg) {
        if (msg == null) {
            return "";
        }
        return isLengthValid(msg, CollectorConfig.maxTextLength) ? msg
                : msg.substring(0, CollectorConfig.maxTextLength);
    }

    public static boolean isLengthValid(String str, int maxLength) {
        return str.length() <= maxLength;
    }

    /**
     * The versionName from the manifest, or an empty string when it can't be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.warn("Collector", "read app version error", e);
            return "";
        }
    }

    /**
     * Total RAM in bytes.
     */
    public static long getRamSize(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        manager.getMemoryInfo(info);
        return info.totalMem;
    }

    /**
     * Total bytes of the data partition.
     */
    public static long getRomSize(Context context) {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
    }

    /**
     * The collector identifies the app by its package name.
     */
    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The last location any provider knows, or null without one or without the permission.
     */
    public static Location getLocation(Context context) {
        try {
            LocationManager manager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            return manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (Exception e) {
            return null;
        }
    }
}
