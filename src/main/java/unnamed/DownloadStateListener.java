package unnamed;

/**
 * What a DownloadRequest reports, from its worker thread.
 */
public interface DownloadStateListener {
    /** The response is in: total length (-1 when unknown), its type, the file written, its ETag. */
    void onStart(long length, String mimeType, String newPath, String eTag, DownloadRequest request);

    void onProgress(long currentBytes, int percent, DownloadRequest request);

    void onFinish(String path, DownloadRequest request);

    void onError(int errorCode, String message, DownloadRequest request);
}
