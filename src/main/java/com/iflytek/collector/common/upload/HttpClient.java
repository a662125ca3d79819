/*
 * Runs one HTTP request. The request is set up with setTimeout, setRetryTimes, post and
 * setCallback, then execute runs it on the calling thread. setCallback must be called before
 * execute, since every attempt reports to the callback. isSuccess checks the server's reply
 * separately.
 */
package com.iflytek.collector.common.upload;

import com.iflytek.collector.common.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * One HTTP request run on the calling thread by execute(): a POST of the body, or a GET when the
 * body is null. The response body goes to onProgress chunk by chunk, then whole to onResponse; a
 * failure after the retries goes to onComplete.
 */
public class HttpClient {

    public interface Callback {

        void onProgress(byte[] bytes);

        void onResponse(HttpClient httpClient, byte[] bytes);

        void onComplete(Exception e);
    }

    /**
     * Milliseconds, used as both the connect timeout and the read timeout.
     */
    private int timeout = 20000;
    /**
     * Extra attempts after the first one; the default of 0 means a single try.
     */
    private int retryTimes;
    private String url;
    private byte[] body;
    private Callback callback;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public void post(String url, String params, byte[] body) {
        // params are appended as they are: url u with params a=1 becomes u?a=1, and a null params
        // leaves u unchanged.
        this.url = params == null ? url : url + "?" + params;
        this.body = body;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void execute() {
        IOException error = null;
        // retryTimes 2 makes 3 attempts. Only an IOException leads to another attempt, and the
        // last one is passed to onComplete.
        for (int i = 0; i <= retryTimes; i++) {
            try {
                byte[] response = request();
                callback.onResponse(this, response);
                return;
            } catch (IOException e) {
                Logger.w("Collector", "request " + url + " failed: " + e);
                error = e;
            }
        }
        callback.onComplete(error);
    }

    private byte[] request() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            // Without a body, no method is set and the connection stays a GET.
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = conn.getResponseCode();
            // A status other than 200 becomes an IOException, so it counts as a failed attempt and
            // is retried.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                byte[] chunk = new byte[n];
                System.arraycopy(buffer, 0, chunk, 0, n);
                // Chunks go to onProgress as they are read, so an attempt that fails partway has
                // already reported some chunks before the retry.
                callback.onProgress(chunk);
                all.write(chunk);
            }
            in.close();
            return all.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The log server answers {"status":"1"} when it has taken the upload.
     */
    public static boolean isSuccess(String response) {
        try {
            // A reply that isn't JSON, or that has no status of 1, counts as not taken.
            return "1".equals(new JSONObject(response).optString("status"));
        } catch (Exception e) {
            return false;
        }
    }
}
