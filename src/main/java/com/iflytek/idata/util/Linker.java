package com.iflytek.idata.util;

import android.content.Context;

public class Linker {

    /**
     * Loads lib{name}.so from the library path; false when it can't be loaded.
     */
    public static boolean loadLibrary(Context context, String name) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (UnsatisfiedLinkError e) {
            Logger.warn("Collector", "load library " + name + " failed", e);
            return false;
        }
    }
}
