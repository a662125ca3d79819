/*
 * Runs a GET or POST download on a worker thread named after the id and reports to the listener:
 * onStart once the headers are in, onProgress when the whole percent changes, then onFinish or
 * onError. download chooses between resuming and a fresh file, and checks the cancelled flag after
 * connecting, after each chunk and at the end. The listener must be set before start, since every
 * report goes to it.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP download on its own thread. A partial file with its ETag is resumed with Range and
 * If-Range; a full answer (200) starts the file over. After cancel() nothing more is reported.
 */
public class DownloadRequest {
    public static final int MODE_GET = 0;
    public static final int MODE_POST = 1;
    public static final int ERROR_NETWORK = 20201;
    public static final int ERROR_HTTP = 20202;

    private final long id;
    private int mode;
    /**
     * Volatile because cancel() runs on another thread than the worker that reads this.
     */
    private volatile boolean cancelled;
    private DownloadStateListener listener;

    public DownloadRequest(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public int getMode() {
        return mode;
    }

    public void setListener(DownloadStateListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        cancelled = true;
    }

    /** filePath and eTag are those of an earlier partial download, or null. */
    public void start(String url, String filePath, String targetPath, boolean cover, String eTag) {
        mode = MODE_GET;
        run(url, null, filePath, targetPath, cover, eTag);
    }

    public void startPost(String url, byte[] postData, String targetPath, boolean cover) {
        mode = MODE_POST;
        run(url, postData, null, targetPath, cover, null);
    }

    private void run(final String url, final byte[] postData, final String filePath,
                     final String targetPath, final boolean cover, final String eTag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url, postData, filePath, targetPath, cover, eTag);
            }
        }, "DownloadRequest-" + id).start();
    }

    private void download(String url, byte[] postData, String filePath, String targetPath,
                          boolean cover, String eTag) {
        HttpURLConnection conn = null;
        try {
            File file = filePath == null ? null : new File(filePath);
            // Resuming needs an earlier path, its ETag and at least one byte on disk; otherwise a
            // fresh file is chosen from targetPath.
            boolean resume = file != null && eTag != null && file.length() > 0;
            if (!resume) {
                file = newFile(targetPath, cover);
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (postData != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStream body = conn.getOutputStream();
                body.write(postData);
                body.close();
            } else if (resume) {
                // Asks only for the bytes after those on disk; If-Range makes the server send the
                // whole file with 200 if the ETag no longer matches.
                conn.setRequestProperty("Range", "bytes=" + file.length() + "-");
                conn.setRequestProperty("If-Range", eTag);
            }
            int code = conn.getResponseCode();
            if (cancelled) {
                return;
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                listener.onError(ERROR_HTTP, "HTTP " + code, this);
                return;
            }
            // 206 continues the file, so counting starts at its length; 200 starts at 0 and the
            // stream below truncates the file. Example: 4000 bytes on disk and a 206 with
            // Content-Length 6000 give total 10000.
            long offset = code == HttpURLConnection.HTTP_PARTIAL ? file.length() : 0;
            String length = conn.getHeaderField("Content-Length");
            // A malformed length throws NumberFormatException, which the catch reports as
            // ERROR_NETWORK.
            long total = length == null ? -1 : offset + Long.parseLong(length);
            listener.onStart(total, conn.getContentType(), file.getPath(),
                    conn.getHeaderField("ETag"), this);

            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file, offset > 0);
            long current = offset;
            int lastPercent = -1;
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (cancelled) {
                        return;
                    }
                    out.write(buf, 0, n);
                    current += n;
                    // 5000 of 10000 gives 50; reports fire only when the value changes, so a known
                    // total gives about one report per percent, and an unknown one a single report
                    // at 0.
                    int percent = total > 0 ? (int) (current * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        listener.onProgress(current, percent, this);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                return;
            }
            // A stream that ends before the announced length fails; with an unknown length any end
            // counts as finished.
            if (total > 0 && current < total) {
                listener.onError(ERROR_NETWORK, "connection closed at " + current + " of " + total, this);
            } else {
                listener.onFinish(file.getPath(), this);
            }
        } catch (IOException | RuntimeException e) {
            // After a cancel, failures from the dropped transfer go unreported.
            if (!cancelled) {
                listener.onError(ERROR_NETWORK, String.valueOf(e), this);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The target itself, or with cover unset and the target there, "name(1).ext" and so on. */
    private static File newFile(String targetPath, boolean cover) {
        // Example: with a.apk and a(1).apk present, the loop tries a(1).apk, then a(2).apk and
        // returns it; names are rebuilt from base, so suffixes never stack.
        File file = new File(targetPath);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name like .cfg whole, with no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; !cover && file.exists(); i++) {
            file = new File(file.getParentFile(), base + "(" + i + ")" + ext);
        }
        return file;
    }
}
