/*
 * The base for tasks that fetch remote configuration. run posts a subclass-built body to
 * CollectorConfig.logConfigUrl, but only when the network is available. The shared callback
 * decodes the response as UTF-8 JSON and passes it to onConfigReceived. Subclasses supply
 * buildRequestBody and onConfigReceived; type and listener are kept for their use. Failures while
 * building the request, parsing, or in the subclass handler are logged, not thrown.
 */
package com.iflytek.idata.remoteconfig;

import android.content.Context;

import com.iflytek.idata.OnlineConfigListener;
import com.iflytek.idata.config.CollectorConfig;
import com.iflytek.idata.util.CommonUtil;
import com.iflytek.idata.util.Logger;

import org.json.JSONObject;

public abstract class OnlineConfigTask implements Runnable {

    protected Context appcontext;
    protected String type;
    protected OnlineConfigListener listener;
    /**
     * onData is empty, so only the complete body delivered to onResult is used.
     */
    HttpRequest.Listener callback = new HttpRequest.Listener() {
        @Override
        public void onData(byte[] data) {

        }

        @Override
        public void onResult(HttpRequest request, byte[] data) {
            try {
                // A null body skips parsing silently: no log and no onConfigReceived call.
                if (data != null) {
                    String jString = new String(data, "utf-8");
                    JSONObject jsonObject = new JSONObject(jString);
                    // 处理在线参数
                    onConfigReceived(jsonObject);

                }
            } catch (Exception e) {
                Logger.error("Collector", "data error");
                // Parse and handler exceptions are routed to the same onError, so they also end as
                // a warning log.
                onError(e);
            }
        }

        @Override
        public void onError(Exception e) {
            Logger.warn("Collector", "online task error:" + e);
        }
    };

    OnlineConfigTask(Context context, OnlineConfigListener listener, String type) {
        this.appcontext = context;
        this.listener = listener;
        this.type = type;

    }

    private void requestConfig() {
        try {
            // With no network, nothing is sent and this task does not retry.
            if (CommonUtil.isNetworkAvailable(appcontext)) {
                final HttpRequest request = new HttpRequest();
                request.setTimeout(20000);
                request.setMode(0);

                String body = buildRequestBody();
                request.setRequestData(CollectorConfig.logConfigUrl,
                        body, null);

                request.start(callback);
            } else {
                Logger.error("Collector", "update online config error please check net state");
            }

        } catch (Exception e) {
            Logger.error("Collector", "exception occur while update online config");
        }
    }

    protected abstract String buildRequestBody();

    protected abstract void onConfigReceived(JSONObject data);

    @Override
    public void run() {
        requestConfig();
    }
}
