/*
 * Hooks the Choreographer of the calling thread so that a callback runs on each display frame.
 * Each frame it asks FrameStats whether to report, reports if so, then records the frame. It then
 * re-posts itself so the chain continues. Choreographer.getInstance needs a thread with a Looper.
 */
package com.iflytek.idata.frame;

import android.annotation.SuppressLint;
import android.view.Choreographer;

public class FrameMonitor {

    @SuppressLint("NewApi")
    public static void start() {
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {

            long firstFrameTime = 0;
            long lastFrameTime = 0;

            @Override
            public void doFrame(long frameTimeNanos) {
                // Zero doubles as "unset", so only the first frame's timestamp is kept here.
                if (firstFrameTime == 0) {
                    firstFrameTime = frameTimeNanos;
                }

                lastFrameTime = frameTimeNanos;

                // The report check runs before onFrame, so the frame just delivered is recorded
                // after any report it triggers.
                if (FrameStats.getInstance().shouldReport()) {
                    FrameStats.getInstance().report();
                }
                FrameStats.getInstance().onFrame();

                // Re-register to be called on every frame
                Choreographer.getInstance().postFrameCallback(this);
            }
        });

    }
}
