/*
 * Closes the current foreground interval of the session when the app pauses. It reads the session
 * id and resume timestamp from the state preferences, computes the interval length, and optionally
 * caches a page event for it. It then adds the interval to the stored total. Writing START_MILLIS
 * back to -1 marks no interval as open, so a second pause without a resume is rejected.
 */
package com.iflytek.idata.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.iflytek.idata.CacheStore;
import com.iflytek.idata.config.CollectorConfig;
import com.iflytek.idata.config.DataKeys;
import com.iflytek.idata.entity.EventEntity;
import com.iflytek.idata.util.Logger;

public class SessionPauseTask extends Thread {
    private Context context;

    public SessionPauseTask(Context context) {
        this.context = context.getApplicationContext();
    }

    private void recordPage(long startTp, long duration) {
        // The page name is whatever CollectorConfig.activityName holds at pause time.
        EventEntity event = new EventEntity(CollectorConfig.activityName);
        event.sid = CollectorConfig.sessionId;
        event.duration = duration;
        event.type = EventEntity.TYPE_PAGE;
        event.startTp = startTp;
        if (CollectorConfig.userLoggedIn && !TextUtils.isEmpty(CollectorConfig.userId)) {
            event.uid = CollectorConfig.userId;
        }

        CacheStore.addEvent(context, event);
    }

    public void pauseSession() {
        SharedPreferences sharedPreferences = CacheStore.getStatePrefs(context);

        if (sharedPreferences == null) {
            Logger.warn("Collector", "sharedpreferences is null");
            return;
        }

        // The in-memory session id is reloaded from storage, so it matches the id the last resume
        // stored.
        CollectorConfig.sessionId = sharedPreferences.getString(DataKeys.SESSION_ID, null);

        long startTp = sharedPreferences.getLong(DataKeys.START_MILLIS, -1);
        // -1 is the sentinel written after each pause; it, or an empty id, means no resume
        // preceded this pause.
        if (startTp == -1 || TextUtils.isEmpty(CollectorConfig.sessionId)) {
            Logger.warn("Collector", "onPause called before onResume");
            return;
        }

        long endTp = System.currentTimeMillis();
        long duration = endTp - startTp;
        long totalDuration;

        // In debug mode the total is wall time since the process's first resume, not the sum of
        // intervals. Example: resumes at 0 s and 100 s with pauses at 30 s and 130 s give 130 s
        // here, versus 30 + 30 = 60 s otherwise.
        if (CollectorConfig.debugEnabled) {
            totalDuration = System.currentTimeMillis() - CollectorConfig.firstResumeTime;
        } else {
            totalDuration = sharedPreferences.getLong(DataKeys.DURATION, 0) + duration;
        }

        if (CollectorConfig.trackActivityPages) {
            recordPage(startTp, duration);
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(DataKeys.DURATION, totalDuration);
        editor.putLong(DataKeys.START_MILLIS, -1);
        // END_MILLIS is the value SessionResumeTask compares against the session timeout and uses
        // as the close record's start time.
        editor.putLong(DataKeys.END_MILLIS, endTp);
        editor.apply();
    }

    @Override
    public void run() {
        try {
            pauseSession();
        } catch (Exception e) {
            Logger.warn("Collector", "call onPause error", e);
        }
    }
}
