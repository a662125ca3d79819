package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

/**
 * What the download service shares: the task store, how many tasks may run at once, and the
 * check of a new request.
 */
public class DownloadTaskManager {
    public static final int ERROR_BAD_URL = 20102;
    public static final int ERROR_BAD_PATH = 20103;
    public static final int ERROR_NO_ROOM = 20105;

    private static DownloadTaskManager instance;

    private final TaskStore taskStore;

    private DownloadTaskManager(TaskStore taskStore) {
        this.taskStore = taskStore;
    }

    /** Null until init has run. */
    public static DownloadTaskManager getInstance() {
        return instance;
    }

    /** The store is named after the package; debug turns DebugLog on. */
    public static synchronized DownloadTaskManager init(Context context, String packageName, boolean debug) {
        if (instance == null) {
            instance = new DownloadTaskManager(new TaskStore(context.getApplicationContext(),
                    packageName + ".download.db"));
        }
        if (debug) {
            DebugLog.setDebugEnabled(true);
        }
        return instance;
    }

    public int getMaxRunningCount() {
        return 3;
    }

    public int getMaxRunningCountForType(int type) {
        return 2;
    }

    /**
     * 0 when the request can go: an http(s) url, a target file whose folder exists, and room
     * left on that folder's storage; else the error code.
     */
    public int checkRequest(String url, String targetPath) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return ERROR_BAD_URL;
        }
        if (TextUtils.isEmpty(targetPath) || !targetPath.contains(File.separator)
                || !FileUtil.parentDirExists(0, targetPath)) {
            return ERROR_BAD_PATH;
        }
        if (StorageUtil.getAvailableStorage(new File(targetPath).getParent()) <= 0) {
            return ERROR_NO_ROOM;
        }
        return 0;
    }

    public TaskStore getTaskStore() {
        return taskStore;
    }
}
