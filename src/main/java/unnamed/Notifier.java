/*
 * Shows one notification per download task, keyed by the task id cast to int, so a later call for
 * the same id replaces the earlier one. build turns the task's status into text, icon and
 * progress; updateNotification posts it, and showFinishNotification posts it with default sound,
 * vibration and light. The constructor creates the low-importance channel that every builder uses,
 * which Android 8 and later require.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import com.iflytek.aisched.R;

import java.io.File;
import java.util.List;

/**
 * The download notifications, one per task id: progress while it runs, its state after; a
 * finished one opens the file.
 */
public class Notifier {
    private static final String CHANNEL_ID = "download";

    private final Context context;
    private final NotificationManager manager;

    public Notifier(Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id only updates it, so each new Notifier can do
            // this.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.download_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /** ACTION_VIEW of a downloaded file, through the app's FileProvider from API 24. */
    public static Intent openFileIntent(Context context, String path, String mimeType) {
        File file = new File(path);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file)
                : Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // NEW_TASK because the intent starts from a notification, not an activity; the grant lets
        // the viewer read the content uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public void updateNotification(DownloadTask task) {
        // The long id is cast to int, keeping only its low 32 bits; cancelNotification uses the
        // same cast so both address the same notification.
        manager.notify((int) task.getId(), build(task).build());
    }

    public void updateNotifications(List<DownloadTask> tasks) {
        for (DownloadTask task : tasks) {
            if (task.isVisible()) {
                updateNotification(task);
            }
        }
    }

    public void cancelNotification(long id) {
        manager.cancel((int) id);
    }

    public void cancelAllNotifications() {
        manager.cancelAll();
    }

    /** The finished notification again, with sound and light, for a task in the foreground. */
    public void showFinishNotification(DownloadTask task) {
        manager.notify((int) task.getId(), build(task).setDefaults(Notification.DEFAULT_ALL).build());
    }

    private NotificationCompat.Builder build(DownloadTask task) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(task.getTitle())
                .setSmallIcon(android.R.drawable.stat_sys_download);
        switch (task.getStatus()) {
            case 0:
                builder.setContentText(context.getString(R.string.download_waiting));
                break;
            case 3:
                Intent open = openFileIntent(context, task.getFilePath(), task.getMimeType());
                builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentText(context.getString(R.string.download_finished))
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(context, (int) task.getId(), open,
                                PendingIntent.FLAG_UPDATE_CURRENT));
                break;
            case 4:
                builder.setContentText(context.getString(R.string.download_paused));
                break;
            case 5:
                builder.setSmallIcon(android.R.drawable.stat_notify_error)
                        .setContentText(context.getString(R.string.download_failed))
                        .setAutoCancel(true);
                break;
            default:
                // Statuses 1, 2 and any unlisted value land here: an ongoing bar that is
                // indeterminate while totalBytes is 0 or less.
                builder.setContentText(task.getPercent() + "%")
                        .setProgress(100, task.getPercent(), task.getTotalBytes() <= 0)
                        .setOngoing(true);
                break;
        }
        return builder;
    }
}
