/*
 * Runs a self-update in two steps. checkUpdate fetches the server's answer on a worker thread and
 * then starts IFlytekUpdateDialog from the main looper. download passes the chosen url to
 * IFlytekDownloadService and registers a broadcast receiver. When a "finished" broadcast arrives
 * for that same url, the receiver opens the package installer. The one shared instance holds the
 * application context and at most one pending install receiver, with the field guarded by the
 * instance's lock.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.aisched.autoupgrade.IFlytekDownloadService;
import com.iflytek.aisched.autoupgrade.IFlytekUpdateDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Self-update: asks the server whether a newer version exists and offers it in
 * IFlytekUpdateDialog; downloads it through IFlytekDownloadService and opens the installer.
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";
    private static final String APK_MIME = "application/vnd.android.package-archive";

    /**
     * Created lazily in getInstance, under the class lock.
     */
    private static UpdateManager instance;

    private final Context context;
    private BroadcastReceiver installReceiver;

    private UpdateManager(Context context) {
        this.context = context;
    }

    public static synchronized UpdateManager getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton never holds on to an
            // Activity.
            instance = new UpdateManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Sends the app's version code to the server on a worker thread. An answer with params offers
     * that update: IFlytekUpdateDialog with its notes (update_content) and params (update_param).
     */
    public void checkUpdate() {
        // The version code goes into the query string, for example base +
        // "update/check?versionCode=42".
        final String url = ApiService.getBaseUrl() + "update/check?versionCode="
                + AppInfo.getInstance(context).getVersionCode();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // readText throws IOException on any status other than 200, and a body that is
                    // not a JSON object throws JSONException; both are caught below and only
                    // logged.
                    JSONObject body = new JSONObject(readText(url));
                    final JSONObject params = body.optJSONObject("params");
                    // A body without a params object means no update is offered, and nothing is
                    // shown.
                    if (params == null) {
                        return;
                    }
                    final String notes = body.optString("notes");
                    // The dialog is started from the main looper, not from this worker thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(context, IFlytekUpdateDialog.class);
                            // NEW_TASK is required because the application context is not an
                            // Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("update_content", notes);
                            // params travel as JSON text, the form that UpdateInfo.setParams
                            // parses.
                            intent.putExtra("update_param", params.toString());
                            context.startActivity(intent);
                        }
                    });
                } catch (IOException | JSONException e) {
                    DebugLog.debug(TAG, "update check failed", e);
                }
            }
        }, "UpdateCheck").start();
    }

    /** Downloads the update's url to one apk file (replacing an older one), then installs it. */
    public void download(UpdateInfo info) {
        String url = info.get("url");
        // Uses an "aisched" folder in external storage when it is mounted, otherwise files/update
        // in internal storage.
        File dir = StorageUtil.isExternalStorageMounted()
                ? new File(StorageUtil.getExternalStoragePath(), "aisched")
                : new File(context.getFilesDir(), "update");
        dir.mkdirs();
        Intent intent = new Intent(context, IFlytekDownloadService.class);
        intent.putExtra("com.iflytek.download.action", 1);
        intent.putExtra("url", url);
        // The file name is fixed and cover is true, so each download writes to the same apk path.
        intent.putExtra("file_path", new File(dir, "aisched-update.apk").getPath());
        intent.putExtra("title", info.get("title"));
        intent.putExtra("md5", info.get("md5"));
        intent.putExtra("cover", true);
        // The receiver is registered before the service starts, so a quick finish broadcast cannot
        // be missed.
        installWhenFinished(url);
        context.startService(intent);
    }

    private synchronized void installWhenFinished(final String url) {
        // Drops an earlier pending receiver, so only the most recent download's url leads to an
        // install.
        if (installReceiver != null) {
            context.unregisterReceiver(installReceiver);
        }
        installReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Finished broadcasts for other downloads are ignored.
                if (!url.equals(intent.getStringExtra("url"))) {
                    return;
                }
                // Locks the same monitor as installWhenFinished, so clearing the field cannot race
                // with a new registration.
                synchronized (UpdateManager.this) {
                    context.unregisterReceiver(this);
                    installReceiver = null;
                }
                // The path comes from the broadcast, and the apk MIME type lets the system
                // installer open the file.
                context.startActivity(Notifier.openFileIntent(context,
                        intent.getStringExtra("file_path"), APK_MIME));
            }
        };
        context.registerReceiver(installReceiver,
                new IntentFilter(EventReporter.ACTION_PREFIX + "finished"));
    }

    private static String readText(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Any status other than 200 becomes an IOException that carries the code.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // Runs on both the success path and the error path.
            conn.disconnect();
        }
    }
}
