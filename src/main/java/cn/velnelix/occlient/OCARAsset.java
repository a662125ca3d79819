/*
 * Wraps a JSON description of a downloadable asset. fromJSONObject keeps the original object and
 * copies each known key into a typed field. Each key is read on its own, so a missing or
 * unreadable key leaves that field at its default (null, 0 or false) and only logs.
 * downloadContentToLocalPath hands the parsed resourceUrl to Downloader and relays its callbacks.
 * getLocalAbsolutePath derives the expected local file name from contentId.
 */
package cn.velnelix.occlient;

import android.util.Log;

import cn.velnelix.occlient.net.AsyncCallback;
import cn.velnelix.occlient.net.Downloader;

import org.json.JSONObject;

public class OCARAsset {
    private static final String TAG = "OCARAsset";

    /**
     * Kept for getJsonObject and toString. It must not be null, because parsing calls has on it
     * directly.
     */
    private JSONObject jsonObject = null;

    // 定义字段
    private String resourceUrl;
    private long created;
    private long modified;
    private String contentId;
    private String fileType;
    private long fileSize;
    private String key;
    private boolean active;

    // 私有构造方法 只能用fromJSONObject 创建
    private OCARAsset(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        parseJSONObject(jsonObject);
    }

    /**
     * 根据json创建对象
     */
    public static OCARAsset fromJSONObject(JSONObject jsonObject) {
        return new OCARAsset(jsonObject);
    }

    /**
     * 是否有效
     */
    public boolean isValid() {
        return true;
    }

    /**
     * Every key follows the same three outcomes. An absent key gets a debug log. A key that is
     * present but cannot be read gets an error log with the full JSON. Otherwise the value is
     * assigned. Separate try blocks mean one bad key never stops the rest.
     */
    private void parseJSONObject(JSONObject jsonObject) {
        if (jsonObject.has("resourceUrl")) {
            try {
                this.resourceUrl = jsonObject.getString("resourceUrl");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "resourceUrl字段解析错误-完整json:" + jsonObject.toString());
            }
        } else {
            Log.d(TAG, "json没有 resourceUrl 字段");
        }

        if (jsonObject.has("created")) {
            try {
                // org.json getLong also accepts numeric strings, so "42" yields 42. Non-numeric
                // text throws, is caught below, and leaves created at 0.
                this.created = jsonObject.getLong("created");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "created 字段解析错误-完整json:" + jsonObject.toString());
            }
        } else {
            Log.d(TAG, "json没有 created 字段");
        }

        if (jsonObject.has("modified")) {
            try {
                this.modified = jsonObject.getLong("modified");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "modified 字段解析错误-完整json:" + jsonObject.toString());
            }
        } else {
            Log.d(TAG, "json没有 modified 字段");
        }

        if (jsonObject.has("contentId")) {
            try {
                this.contentId = jsonObject.getString("contentId");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "contentId 字段解析错误-完整json:" + jsonObject.toString());
            }
        } else {
            Log.d(TAG, "json没有 contentId 字段");
        }

        if (jsonObject.has("fileType")) {
            try {
                this.fileType = jsonObject.getString("fileType");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "fileType 字段解析错误-完整json:" + jsonObject.toString());
            }
        } else {
            Log.d(TAG, "json没有 fileType 字段");
        }

        if (jsonObject.has("fileSize")) {
            try {
                this.fileSize = jsonObject.getLong("fileSize");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "fileSize 字段解析错误-完整json:" + jsonObject.toString());
            }
        } else {
            Log.d(TAG, "json没有 fileSize 字段");
        }

        if (jsonObject.has("key")) {
            try {
                this.key =  jsonObject.getString("key");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "key 字段解析错误-完整json:" + jsonObject.toString());
            }
        } else {
            Log.d(TAG, "json没有 key 字段");
        }

        if (jsonObject.has("active")) {
            try {
                // The value is read as text and converted by OCUtil. If reading or converting
                // throws, active stays false.
                this.active = OCUtil.getInstent().convertToBooleanFromString(jsonObject.getString("active"));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "active 字段解析错误-完整json:" + jsonObject.toString());
            }
        } else {
            Log.d(TAG, "json没有 active 字段");
        }
    }

    /**
     * Passes whatever resourceUrl holds, including null when the key was absent. The wrapper
     * forwards onFail, onProgress and onSuccess to callback unchanged, so callback must be
     * non-null before any of them fires.
     */
    public void downloadContentToLocalPath(String savePath, boolean shouldOverwrite, AsyncCallback<String> callback) {

        Downloader.download(getResourceUrl(), savePath, shouldOverwrite, new AsyncCallback<String>() {
            @Override
            public void onFail(Throwable t) {
                callback.onFail(t);
            }

            @Override
            public void onProgress(String id, float progress) {
                callback.onProgress(id, progress);
            }

            @Override
            public void onSuccess(String path) {
                callback.onSuccess(path);
            }
        });
    }

    // #pragma mark ----------------getter----------------
    public String getContentId() {
        return contentId;
    }

    /**
     * The long is returned as decimal text, so an absent key gives "0", never null.
     */
    public String getCreated() {
        return "" + created;
    }

    public String getFileSize() {
        return "" + fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public String getKey() {
        return key;
    }

    /**
     * For example, contentId "abc" becomes "abc.ezp", which Downloader turns into a full path. A
     * null contentId yields "null.ezp" through string concatenation.
     */
    public String getLocalAbsolutePath() {
        String ezp = getContentId() + ".ezp";
        return Downloader.fullPathForAssetFile(ezp);
    }

    public String getModified() {
        return "" + modified;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        // Returns the original JSON text, not the parsed fields.
        return jsonObject.toString();
    }
}
