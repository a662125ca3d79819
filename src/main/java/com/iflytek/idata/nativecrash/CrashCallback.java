/*
 * Empty interface; an instance is passed to the native crash initializer.
 */
package com.iflytek.idata.nativecrash;

public interface CrashCallback {
}
