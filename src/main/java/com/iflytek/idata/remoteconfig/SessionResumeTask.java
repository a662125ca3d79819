/*
 * Decides on each app resume whether to continue the stored session or open a new one, sharing
 * state preferences with SessionPauseTask. A new session is forced on the first resume of the
 * process. Otherwise it opens when the time since the last stored END_MILLIS exceeds
 * CollectorConfig.sessionTimeout. Opening caches a close record for the previous session and a
 * boot record for the new one, resets the stored times and duration, and sends pending data on
 * this thread. Extending only restarts the interval clock and reloads the session id.
 */
package com.iflytek.idata.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.iflytek.idata.CacheStore;
import com.iflytek.idata.config.CollectorConfig;
import com.iflytek.idata.config.DataKeys;
import com.iflytek.idata.entity.BootEntity;
import com.iflytek.idata.entity.CloseEntity;
import com.iflytek.idata.util.CommonUtil;
import com.iflytek.idata.util.Logger;

import java.text.DecimalFormat;
import java.util.UUID;

public class SessionResumeTask extends Thread {

    private Context context;

    public SessionResumeTask(Context context) {
        this.context = context.getApplicationContext();
    }

    private void resumeSession() {
        SharedPreferences sharedPreferences = CacheStore.getStatePrefs(context);
        
        if (sharedPreferences == null) {
            Logger.warn("Collector", "sharedpreferences is null");
            return;
        }

        // Runs before shouldStartNewSession, which clears firstResume. Swapping the two would skip
        // the merge.
        if (CollectorConfig.firstResume) {
            CacheStore.mergeUnfinishedEvents(context);
        }
        
        if (shouldStartNewSession(sharedPreferences)) {
            startNewSession(sharedPreferences);
        } else {
            extendSession(sharedPreferences);
        }
    }

    private void startNewSession(SharedPreferences sharedPreferences) {
        // One timestamp serves as the boot time and as both stored START_MILLIS and END_MILLIS, so
        // the new session starts with a zero-length interval.
        CollectorConfig.sessionStartTime = System.currentTimeMillis();

        // The record index restarts at 0 for each new session.
        CollectorConfig.recordIndex = 0;

        CollectorConfig.sessionId = generateSessionId();
        Logger.info("Collector", "Open a new session " + CollectorConfig.sessionId);

        CloseEntity close = new CloseEntity();
        // The id still in storage belongs to the previous session; its END_MILLIS and DURATION
        // from the last pause become the close record. When no id is stored, no close is cached.
        close.sid = sharedPreferences.getString(DataKeys.SESSION_ID, null);
        if (!TextUtils.isEmpty(close.sid)) {
            close.startTp = sharedPreferences.getLong(DataKeys.END_MILLIS, -1);
            close.duration = sharedPreferences.getLong(DataKeys.DURATION, -1);
            CacheStore.addClose(context, close);
        }

        BootEntity boot = new BootEntity(CollectorConfig.sessionId, CollectorConfig.sessionStartTime);
        Location location = CommonUtil.getLocation(context);
        if (location != null) {
            // Keeps at most eight fraction digits and drops trailing zeros, so a latitude of 31.2
            // is written as "31.2".
            DecimalFormat df = new DecimalFormat("#.########");
            boot.lat = df.format(location.getLatitude());
            boot.lng = df.format(location.getLongitude());
        }
        CacheStore.addBoot(context, boot);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DataKeys.SESSION_ID, CollectorConfig.sessionId);
        editor.putLong(DataKeys.START_MILLIS, CollectorConfig.sessionStartTime);
        editor.putLong(DataKeys.END_MILLIS, CollectorConfig.sessionStartTime);
        editor.putLong(DataKeys.DURATION, 0);
        editor.apply();

        // Called directly rather than started as a thread, so the upload runs on this resume
        // thread after the close and boot records are cached.
        new SendTask(context).sendMessages();
    }

    private String generateSessionId() {
        String uuidStr = UUID.randomUUID().toString();
        // A random UUID without its four dashes gives a 32-character hex id.
        return uuidStr.replace("-", "");
    }

    private void extendSession(SharedPreferences sharedPreferences) {
        long currentTime = System.currentTimeMillis();

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Resetting START_MILLIS opens a new interval for the next pause to measure; DURATION is
        // untouched so it keeps accumulating.
        editor.putLong(DataKeys.START_MILLIS, currentTime);
        editor.putLong(DataKeys.END_MILLIS, currentTime);
        editor.apply();

        CollectorConfig.sessionId = sharedPreferences.getString(DataKeys.SESSION_ID, null);
        Logger.info("Collector", "Extend current session: " + CollectorConfig.sessionId);
    }

    /**
     * Judge whether it is the case of opening a new session
     *
     * @param sharedPreferences the stored session state
     * @return true for a new session
     */
    private boolean shouldStartNewSession(SharedPreferences sharedPreferences) {
        long currentTime = System.currentTimeMillis();

        // firstResume is a one-shot flag. The first resume after it is set forces a new session
        // and clears the flag.
        if (CollectorConfig.firstResume) {
            CollectorConfig.firstResume = false;
            CollectorConfig.firstResumeTime = currentTime;
            return true;
        }

        // In debug mode only the first resume opens a session; later resumes always extend it,
        // whatever time has passed.
        if (CollectorConfig.debugEnabled) {
            return false;
        }

        // An absent END_MILLIS reads as -1, making the gap roughly the current epoch time.
        // Example: last pause at 1,000,000 ms, resume at 1,040,000 ms, timeout 30,000 ms gives
        // 40,000 > 30,000, so a new session opens; a gap of exactly the timeout extends.
        long endTp = sharedPreferences.getLong(DataKeys.END_MILLIS, -1);
        return (currentTime - endTp > CollectorConfig.sessionTimeout);
    }

    @Override
    public void run() {
        try {
            resumeSession();
        } catch (Exception e) {
            Logger.warn("Collector", "call onResume error", e);
        }
    }
}
