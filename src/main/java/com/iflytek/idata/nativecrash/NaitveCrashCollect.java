/*
 * Starts native crash collection. It loads the native library through Linker and calls the native
 * initializer only if loading succeeded, then returns whether the library loaded.
 */
package com.iflytek.idata.nativecrash;

import android.content.Context;

import com.iflytek.idata.util.Linker;

public class NaitveCrashCollect {

    public static boolean init(Context context, CrashCallback crashCallback,
                               String appid, String channel, int logLevel) {

        boolean isLoaded = Linker.loadLibrary(context, "csunflower");
        if (isLoaded) {
            // Guarded because calling a native method whose library failed to load throws
            // UnsatisfiedLinkError.
            nativeCrashCollectInit(context, crashCallback, appid, channel, logLevel);
        }
        return isLoaded;
    }

    private static native void nativeCrashCollectInit(Context context, Object
            crashCallBack, String appId, String channel, int logLevel);
}
