package cn.velnelix.occlient.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a URL with UrlRequest and parses the body as a JSON object. A body that is not a JSON
 * object goes to onFail like a network error.
 */
public class JsonLoader {

    public static void loadFromURL(String url, final AsyncCallback<JSONObject> cb) {
        UrlRequest.loadFromURL(0, url, new AsyncCallback<String>() {
            @Override
            public void onSuccess(String data) {
                JSONObject json;
                try {
                    json = new JSONObject(data);
                } catch (JSONException e) {
                    cb.onFail(e);
                    return;
                }
                cb.onSuccess(json);
            }

            @Override
            public void onFail(Throwable throwable) {
                cb.onFail(throwable);
            }

            @Override
            public void onProgress(String taskName, float progress) {
                cb.onProgress(taskName, progress);
            }
        });
    }
}
