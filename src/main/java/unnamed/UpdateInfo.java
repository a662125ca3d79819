package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The params of an offered update (title, isForce, pkgSize, url, md5), given as the JSON object
 * text the update check returns.
 */
public class UpdateInfo {
    private final Map<String, String> params = new HashMap<>();

    /** Replaces the params; text that is not a JSON object leaves none. */
    public void setParams(String json) {
        params.clear();
        if (json == null) {
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            DebugLog.debug("UpdateInfo", "bad params: " + json, e);
        }
    }

    public String get(String key) {
        return params.get(key);
    }

    public boolean contains(String key) {
        return params.containsKey(key);
    }
}
