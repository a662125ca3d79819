/*
 * Fetches a URL's body as a UTF-8 string on a background AsyncTask and delivers either the text or
 * the error to an AsyncCallback on the main thread. loadFromURL starts a RequestTask. Its
 * doInBackground connects with the static timeouts, rejects any non-200 response and reads the
 * whole body through getStringFromInputStream. It stores the text or the exception for
 * onPostExecute to report. No progress is ever reported.
 */
package cn.velnelix.occlient.net;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlRequest {

    private static int sBufferSize = 64 * 1024;
    private static int sConnectTimeout = 10 * 1000;
    private static int sReadTimeout = 10 * 1000;

    /**
     * Each call makes a new task, since an AsyncTask instance can be executed only once.
     */
    public static void loadFromURL(int requestId, String URL, AsyncCallback<String> cb) {
        new RequestTask(requestId, URL, cb).execute();
    }


    static class RequestTask extends AsyncTask<Void, Double, Void> {
        private int mRequestId;
        private String id;
        private String mURL;
        private AsyncCallback<String> mCb;
        private Throwable mThrowable;
        private String mResponse;

        public RequestTask(int requestId, String URL, AsyncCallback<String> cb) {
            mRequestId = requestId;
            mURL = URL;
            mCb = cb;
            mThrowable = null;
            // Stays empty until a read succeeds; onSuccess runs only when no exception was stored.
            mResponse = "";
        }

        /**
         * Reads the stream to its end. A read error or unknown charset is thrown, so a failed read
         * goes to onFail.
         */
        public static String getStringFromInputStream(InputStream is, String charsetName) throws IOException {

            try {

                char[] buffer = new char[4096];
                // Neither the reader nor the stream is closed here; doInBackground closes the
                // stream in its finally block.
                InputStreamReader reader = new InputStreamReader(is, charsetName);
                StringWriter writer = new StringWriter();

                for (; ; ) {
                    int len = reader.read(buffer);

                    if (-1 == len) {

                        break;
                    }

                    writer.write(buffer, 0, len);
                }

                // An empty body gives an empty string.
                return writer.toString();

            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            InputStream is = null;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(mURL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(sConnectTimeout);
                conn.setReadTimeout(sReadTimeout);
                conn.setInstanceFollowRedirects(true);
                conn.connect();
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new Exception(String.format("%d: %s", code, conn.getResponseMessage()));
                }
                is = conn.getInputStream();
                // Decoded as UTF-8 whatever charset the server declares.
                mResponse = getStringFromInputStream(is, "UTF-8");
            } catch (Exception e) {
                mThrowable = e;
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    // A close or disconnect error replaces any earlier error and sends the request
                    // to onFail even after the body was read.
                    mThrowable = e;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mThrowable != null) {
                mCb.onFail(mThrowable);
                // The return keeps onSuccess from running after onFail.
                return;
            }
            mCb.onSuccess(mResponse);
        }

        /**
         * Left empty, and doInBackground never publishes progress, so this task never calls
         * onProgress.
         */
        @Override
        protected void onProgressUpdate(Double... values) {
        }
    }

}
