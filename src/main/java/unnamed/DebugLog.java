/*
 * Wraps android.util.Log so that a message is written only while debugging is enabled and the
 * level threshold allows it. Each method returns 0 when the message is dropped.
 */
package unnamed;

import android.util.Log;

public class DebugLog {

	protected static boolean debugEnabled = false;

	/**
	 * Log.WARN is 5, which meets every threshold used below (debug 4, error 3, info 1), so by
	 * default only the enabled flag decides.
	 */
	protected static int logLevel = Log.WARN;

	public static int debug(String tag, String msg) {
    	if (debugEnabled && logLevel >= 4) {
    		return Log.d(tag, msg);
    	}else{
    		return 0;
    	}
    }
	
	public static int debug(String tag, String msg, Throwable tr) {
    	if (debugEnabled && logLevel >= 4) {
    		return Log.d(tag, msg, tr);
    	}else{
    		return 0;
    	}
    }

	/**
	 * Enables or disables debug logging
	 */
	public static void setDebugEnabled(boolean enabled) {
		// This line is written through Log.i whether or not debugging was enabled.
		Log.i("Logg", "setDebugLogging Enabled= " + enabled);
		debugEnabled = enabled;
	}

	public static boolean isDebugEnabled() {
		return debugEnabled;
	}

	public static int info(String tag, String message) {
		int i = 0;
		if (debugEnabled && logLevel >= 1) {
			i = Log.i(tag, message);
		}
		return i;
	}

	public static int error(String tag, String message, Throwable t) {
		int i = 0;
		if (debugEnabled && logLevel >= 3) {
			i = Log.e(tag, message, t);
		}
		return i;
	}

	public static int error(String tag, String message) {
		int i = 0;
		if (debugEnabled && logLevel >= 3) {
			i = Log.e(tag, message);
		}
		return i;
	}
}
