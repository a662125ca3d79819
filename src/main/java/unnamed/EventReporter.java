/*
 * Turns each download event into a broadcast: every public method names its event and hands a
 * task, or none, to send, which builds the intent and posts it. The task's fields become extras;
 * events about all tasks carry none.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the app about each download event: one broadcast within the package, action
 * ACTION_PREFIX + the event ("running", "finished", ...), carrying the task's state.
 */
public class EventReporter {
    public static final String ACTION_PREFIX = "com.iflytek.download.event.";

    private final Context context;

    public EventReporter(Context context) {
        this.context = context;
    }

    public void notifyRunning(DownloadTask task) {
        send("running", task);
    }

    public void notifyWaiting(DownloadTask task) {
        send("waiting", task);
    }

    public void notifyStarted(DownloadTask task) {
        send("started", task);
    }

    public void notifyProgress(DownloadTask task) {
        send("progress", task);
    }

    public void notifyFinished(DownloadTask task) {
        send("finished", task);
    }

    public void notifyFailed(DownloadTask task) {
        send("failed", task);
    }

    public void notifyPaused(DownloadTask task) {
        send("paused", task);
    }

    public void notifyRemoved(DownloadTask task) {
        send("removed", task);
    }

    public void notifyAllStopped() {
        send("all_stopped", null);
    }

    public void notifyAllRemoved() {
        send("all_removed", null);
    }

    /** An action (resume, ...) on task id could not be done. */
    public void notifyActionFailed(int errorCode, long id) {
        // A task built only to carry id and error code; its other extras go out as null or 0.
        DownloadTask task = new DownloadTask();
        task.setId(id);
        task.setErrorCode(errorCode);
        send("action_failed", task);
    }

    /**
     * Receivers see an action such as ACTION_PREFIX + "progress" and read the extras by the keys
     * below, so event names and keys must match what they expect.
     */
    private void send(String event, DownloadTask task) {
        Intent intent = new Intent(ACTION_PREFIX + event);
        // Limiting the intent to this package means only components of this app receive it.
        intent.setPackage(context.getPackageName());
        if (task != null) {
            // The id is a long, so receivers must read it with getLongExtra; the byte counts are
            // longs too.
            intent.putExtra("id", task.getId());
            intent.putExtra("url", task.getUrl());
            intent.putExtra("file_path", task.getFilePath());
            intent.putExtra("status", task.getStatus());
            intent.putExtra("current_bytes", task.getCurrentBytes());
            intent.putExtra("total_bytes", task.getTotalBytes());
            intent.putExtra("percent", task.getPercent());
            intent.putExtra("error_code", task.getErrorCode());
        }
        context.sendBroadcast(intent);
    }
}
