package com.iflytek.collector.common.util;

import android.content.Context;

public class DeviceInfo {

    /**
     * The log server identifies the app by its package name.
     */
    public static String getAppId(Context context) {
        return context.getPackageName();
    }
}
