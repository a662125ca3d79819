/*
 * Downloads a URL to a local file on a background AsyncTask and reports the result to an
 * AsyncCallback on the main thread. download either reuses an existing file at once or starts a
 * DownloadTask. The task streams the body into a sibling ".download" file, publishes the fraction
 * done when the length is known, then renames that file onto the destination. The buffer size and
 * timeouts are static, shared by every task and read inside doInBackground. The path helpers build
 * per-category folders under the support directory that OCUtil reports.
 */
package cn.velnelix.occlient.net;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.velnelix.occlient.OCUtil;

public class Downloader {

    public static String assetsFullPath(){
        return getDownloadPath("assets");
    }
    public static String targetsFullPath(){
        return getDownloadPath("targets");
    }

    /**
     * Joins with a slash and does not check path; with support directory "/d",
     * fullPathForAssetFile("a.png") gives "/d/assets/a.png".
     */
    public static String fullPathForAssetFile(String path){
        return assetsFullPath()+"/"+path;
    }
    public static String fullPathForTargetFile(String path){
        return targetsFullPath()+"/"+path;
    }

    /**
     * Creates the folder on every call so callers can write straight into the returned path; the
     * mkdirs result is not checked, so the path is returned even if the folder could not be made.
     */
    private static String  getDownloadPath(String category){
        String downPath = String.format("%s/%s", OCUtil.getInstent().getSupportDirectory(), category);
        File downPathDir = new File(downPath);
        downPathDir.mkdirs();
        return downPath;
    }

    public static final String TASK_NAME = "download";

    /**
     * Each task reads these when its background work runs, so a setter affects tasks whose
     * transfer has not yet begun.
     */
    private static int sBufferSize = 64 * 1024;
    private static int sConnectTimeout = 10 * 1000;
    private static int sReadTimeout = 10 * 1000;

    public static void setBufferSize(int bufferSize) {
        sBufferSize = bufferSize;
    }

    public static void setConnectTimeout(int timeout) {
        sConnectTimeout = timeout;
    }

    public static void setReadTimeout(int timeout) {
        sReadTimeout = timeout;
    }

    /**
     * If the file exists and force is false, cb.onSuccess(dst) is called at once on the caller's
     * thread and nothing is fetched; otherwise the result arrives later through the task.
     */
    public static void download(String url, String dst, boolean force, AsyncCallback<String> cb) {
        File f = new File(dst);
        if (f.exists() && !force) {
            Log.d("Downloader","download: file already exist, so just reuse it and not to download from server. url = "+url);

            cb.onSuccess(dst);
            return;
        }

        // Past the early return, either the file is missing or force is set, so this branch logs
        // only when the file is missing.
        if (!f.exists() || !force) {

            Log.d("Downloader","download: file does not exist, so download it from server. url = "+url);
        }
        if (f.exists() && force){
            Log.d("Downloader","download: file does exist, but force download it from server. url = "+url);
        }
        // AsyncTask runs onProgressUpdate and onPostExecute on the main thread, so cb is called
        // there.
        new DownloadTask(url, dst, cb).execute();
    }

    /**
     * The Double progress value is a fraction from 0 to 1; the outcome is kept in mThrowable, so
     * the result type is Void.
     */
    static class DownloadTask extends AsyncTask<Void, Double, Void> {

        private String mDst;
        private String mURL;
        private AsyncCallback<String> mCb;
        /**
         * Null means success; set on the background thread and read in onPostExecute.
         */
        private Throwable mThrowable;

        public DownloadTask(String URL, String dst, AsyncCallback<String> cb) {
            mURL = URL;
            mDst = dst;
            mCb = cb;
            mThrowable = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Writing to "<dst>.download" keeps a partial transfer from ever appearing at dst.
            String tmpDst = String.format("%s.download", mDst);
            HttpURLConnection conn = null;
            InputStream is = null;
            OutputStream os = null;
            try {
                URL url = new URL(mURL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(sConnectTimeout);
                conn.setReadTimeout(sReadTimeout);
                conn.setInstanceFollowRedirects(true);
                conn.connect();
                int code = conn.getResponseCode();
                // Any status other than 200 becomes an exception whose message is the code and the
                // reason, such as "404: Not Found".
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new Exception(String.format("%d: %s", code, conn.getResponseMessage()));
                }
                // Returns -1 when the server sends no length; then no progress is published.
                int size = conn.getContentLength();
                is = conn.getInputStream();
                os = new FileOutputStream(tmpDst);
                byte[] buffer = new byte[sBufferSize];
                int cnt = 0;
                for (;;) {
                    int len = is.read(buffer);
                    if (len == -1) {
                        break;
                    }
                    cnt += len;
                    if (size > 0) {
                        // Example: with size 200000, after one 65536-byte read the published value
                        // is 65536 / 200000 = 0.32768.
                        publishProgress(cnt / (double) size);
                    }
                    os.write(buffer, 0, len);
                }
                // Closed before the rename so every byte is written out; set to null so finally
                // does not close it again.
                os.close();
                os = null;
                // download into a temporary file first, then move it into place
                File dst_file = new File(tmpDst);
                // A false return from renameTo becomes a failure reported through onFail.
                if (!dst_file.renameTo(new File(mDst))) {
                    throw new Exception("Cannot move downloaded file into position");
                }
            } catch (Exception e) {
                mThrowable = e;
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    // A close or disconnect error replaces any earlier error and goes to onFail
                    // even when the transfer itself succeeded.
                    mThrowable = e;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mThrowable != null) {
                mCb.onFail(mThrowable);
            } else {
                mCb.onSuccess(mDst);
            }
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            // Only the first value is used, since each publishProgress call passes one; it is
            // narrowed to float for onProgress.
            mCb.onProgress(TASK_NAME, values[0].floatValue());
        }
    }

}
