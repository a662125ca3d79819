/*
 * Stores the application context statically in onCreate, so getAppContext returns null before that
 * runs, and then initializes the log collector.
 */
package com.iflytek.aisched;

import android.app.Application;
import android.content.Context;

import com.iflytek.idata.IFlyCollector;

public class MainApplication extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        IFlyCollector.init(this);
    }
}
