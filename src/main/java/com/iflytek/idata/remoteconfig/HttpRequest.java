package com.iflytek.idata.remoteconfig;

import com.iflytek.collector.common.upload.HttpClient;

/**
 * A request to the config server, run on the calling thread by the collector's HttpClient.
 */
public class HttpRequest {

    public interface Listener {

        void onData(byte[] data);

        void onResult(HttpRequest request, byte[] data);

        void onError(Exception e);
    }

    private final HttpClient client = new HttpClient();
    private int mode;
    private String url;
    private String body;
    private String params;

    public void setTimeout(int timeout) {
        client.setTimeout(timeout);
    }

    /**
     * 0 posts the body; any other mode sends a GET with the body as the query.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * params, when not null, is a query string added to the url.
     */
    public void setRequestData(String url, String body, String params) {
        this.url = url;
        this.body = body;
        this.params = params;
    }

    public void start(final Listener listener) throws Exception {
        if (mode == 0) {
            client.post(url, params, body == null ? null : body.getBytes("utf-8"));
        } else {
            client.post(url, params == null ? body : params + "&" + body, null);
        }
        client.setCallback(new HttpClient.Callback() {
            @Override
            public void onProgress(byte[] bytes) {
                listener.onData(bytes);
            }

            @Override
            public void onResponse(HttpClient httpClient, byte[] bytes) {
                listener.onResult(HttpRequest.this, bytes);
            }

            @Override
            public void onComplete(Exception e) {
                if (e != null) {
                    listener.onError(e);
                }
            }
        });
        client.execute();
    }
}
