package com.iflytek.idata.frame;

import android.os.SystemClock;

import com.iflytek.idata.EventCollector;
import com.iflytek.idata.entity.EventEntity;

import java.util.HashMap;

/**
 * Counts the frames FrameMonitor sees and, once a minute, reports the frame rate of that minute
 * as a "frame_stats" event (udmap frames and fps, dur the measured span).
 */
public class FrameStats {

    static final long REPORT_INTERVAL_MILLIS = 60 * 1000L;

    private static final FrameStats instance = new FrameStats();

    private long windowStart = -1;
    private int frames;

    public static FrameStats getInstance() {
        return instance;
    }

    public synchronized void onFrame() {
        if (windowStart < 0) {
            windowStart = SystemClock.uptimeMillis();
        }
        frames++;
    }

    public synchronized boolean shouldReport() {
        return frames > 0 && SystemClock.uptimeMillis() - windowStart >= REPORT_INTERVAL_MILLIS;
    }

    public synchronized void report() {
        long span = SystemClock.uptimeMillis() - windowStart;
        EventEntity entity = new EventEntity("frame_stats");
        entity.duration = span;
        entity.udMap = new HashMap<>();
        entity.udMap.put("frames", String.valueOf(frames));
        entity.udMap.put("fps", String.valueOf(frames * 1000L / span));
        EventCollector.getInstance().onEvent(entity, EventEntity.TYPE_CUSTOM);
        windowStart = -1;
        frames = 0;
    }
}
