package unnamed;

import android.content.Context;

/**
 * Makes the request that runs one download task.
 */
public class DownloadRequestFactory {
    public static DownloadRequest create(long id, int type, Context context) {
        return new DownloadRequest(id);
    }
}
