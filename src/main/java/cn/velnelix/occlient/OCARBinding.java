/*
 * Wraps a JSON record that links a target to content. fromJSONObject stores the original object
 * and copies each known key into a typed field. Every key is parsed independently, so a missing or
 * unreadable key leaves its field at the default (null, 0 or false) and only logs. Numeric
 * timestamps are returned as decimal strings, string fields as parsed, and toString gives back the
 * original JSON.
 */
package cn.velnelix.occlient;

import android.util.Log;

import org.json.JSONObject;

public class OCARBinding {
    private static final String TAG = "OCARBinding";

    /**
     * Kept for toString. It must not be null, because parsing calls has on it directly.
     */
    private JSONObject jsonObject = null;

    // 定义字段
    private String arbindingId;
    private String target;
    private String contentUrl;
    private String crsId;
    private String name;
    private String targetType;
    private String contentName;
    private String contentId;
    /**
     * The long fields default to 0 when the key is absent or unreadable, which the getters return
     * as "0".
     */
    private long created;
    private long targetModified;
    private long modified;
    private String targetUrl;
    /**
     * Defaults to false when the key is absent or cannot be converted.
     */
    private boolean active;
    private long contentModified;
    private String targetName;

    // 私有构造方法 只能用fromJSONObject 创建
    private OCARBinding(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        parseJSONObject(jsonObject);
    }

    /**
     * 根据json创建对象
     */
    public static OCARBinding fromJSONObject(JSONObject jsonObject) {
        return new OCARBinding(jsonObject);
    }

    /**
     * Each key follows the same three outcomes. An absent key gets a debug log. A key that is
     * present but cannot be read gets an error log with the full JSON. Otherwise the value is
     * assigned. The separate try blocks let parsing continue past a bad key, so key order has no
     * effect on the result.
     */
    private void parseJSONObject(JSONObject jsonObject) {
        if (jsonObject.has("arbindingId")) {
            try {
                this.arbindingId = jsonObject.getString("arbindingId");
            } catch (Exception e) {
                e.printStackTrace();
                // Error logs use the tag "OCARBinding:" while debug logs use "OCARBinding: " with
                // a trailing space, so a filter on one exact tag misses the other.
                Log.e(TAG + ":", "arbindingId 字段解析错误-完整json:" + jsonObject.toString());
            }
        } else {
            Log.d(TAG + ": ", "json没有arbindingId 字段");
        }

        if (jsonObject.has("contentUrl")) {
            try {
                this.contentUrl = jsonObject.getString("contentUrl");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "contentUrl 字段解析错误-完整json:" + jsonObject.toString());
            }
        } else {
            Log.d(TAG + ": ", "json没有 contentUrl 字段");
        }

        if (jsonObject.has("crsId")) {
            try {
                this.crsId = jsonObject.getString("crsId");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "crsId 字段解析错误-完整json:" + jsonObject.toString());
            }
        } else {
            Log.d(TAG + ": ", "json没有 crsId 字段");
        }

        if (jsonObject.has("name")) {
            try {
                this.name = jsonObject.getString("name");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "name 字段解析错误-完整json:" + jsonObject.toString());
            }
        } else {
            Log.d(TAG + ": ", "json没有 name 字段");
        }


        if (jsonObject.has("targetType")) {
            try {
                this.targetType = jsonObject.getString("targetType");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "targetType 字段解析错误-完整json:" + jsonObject.toString());
            }
        } else {
            Log.d(TAG + ": ", "json没有 targetType 字段");
        }

        if (jsonObject.has("contentName")) {
            try {
                this.contentName = jsonObject.getString("contentName");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "contentName 字段解析错误-完整json:" + jsonObject.toString());
            }
        } else {
            Log.d(TAG + ": ", "json没有 contentName 字段");
        }


        if (jsonObject.has("contentId")) {
            try {
                this.contentId = jsonObject.getString("contentId");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "contentId 字段解析错误-完整json:" + jsonObject.toString());
            }
        } else {
            Log.d(TAG + ": ", "json没有 contentId 字段");
        }


        if (jsonObject.has("created")) {
            try {
                // org.json getLong also accepts numeric strings, so "42" yields 42. Non-numeric
                // text throws, is caught, and leaves created at 0. The same holds for
                // targetModified, modified and contentModified.
                this.created = jsonObject.getLong("created");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "created 字段解析错误-完整json:" + jsonObject.toString());
            }
        } else {
            Log.d(TAG + ": ", "json没有 created 字段");
        }

        if (jsonObject.has("targetModified")) {
            try {
                this.targetModified = jsonObject.getLong("targetModified");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "targetModified 字段解析错误-完整json:" + jsonObject.toString());
            }
        } else {
            Log.d(TAG + ": ", "json没有 targetModified 字段");
        }

        if (jsonObject.has("modified")) {
            try {
                this.modified = jsonObject.getLong("modified");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "modified 字段解析错误-完整json:" + jsonObject.toString());
            }
        } else {
            Log.d(TAG + ": ", "json没有 modified 字段");
        }

        if (jsonObject.has("targetUrl")) {
            try {
                this.targetUrl = jsonObject.getString("targetUrl");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "targetUrl 字段解析错误-完整json:" + jsonObject.toString());
            }
        } else {
            Log.d(TAG + ": ", "json没有 targetUrl 字段");
        }

        if (jsonObject.has("active")) {
            try {
                // The value is read as text and passed to OCUtil for conversion. Any exception
                // leaves active false.
                this.active = OCUtil.getInstent().convertToBooleanFromString(jsonObject.getString("active"));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "active 字段解析错误-完整json:" + jsonObject.toString());
            }
        } else {
            Log.d(TAG + ": ", "json没有 active 字段");
        }

        if (jsonObject.has("contentModified")) {
            try {
                this.contentModified = jsonObject.getLong("contentModified");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "contentModified 字段解析错误-完整json:" + jsonObject.toString());
            }
        } else {
            Log.d(TAG + ": ", "json没有 contentModified 字段");
        }

        if (jsonObject.has("targetName")) {
            try {
                this.targetName = jsonObject.getString("targetName");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "targetName 字段解析错误-完整json:" + jsonObject.toString());
            }
        } else {
            Log.d(TAG + ": ", "json没有 targetName 字段");
        }

        // Parsed last, but since each key is independent, moving this block changes nothing.
        if (jsonObject.has("target")) {
            try {
                this.target = jsonObject.getString("target");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "target 字段解析错误-完整json:" + jsonObject.toString());
            }
        } else {
            Log.d(TAG + ": ", "json没有 target 字段");
        }

    }

    // #pragma mark ----------------getter----------------
    public String getArbindingId() {
        return arbindingId;
    }

    public String getContentId() {
        return contentId;
    }

    /**
     * Concatenating with "" turns the long into decimal text, for example 1500 becomes "1500", so
     * the result is never null.
     */
    public String getContentModified() {
        return "" + contentModified;
    }

    public String getContentName() {
        return contentName;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getCreated() {
        return "" + created;
    }

    /**
     * Exposes the crsId value under a different name. It is null when "crsId" was absent or
     * unreadable.
     */
    public String getDatabaseId() {
        return crsId;
    }

    public String getModified() {
        return "" + modified;
    }

    public String getName() {
        return name;
    }

    public String getTarget() {
        return target;
    }

    public String getTargetModified() {
        return "" + targetModified;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getTargetType() {
        return targetType;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        // Returns the original JSON text, which may hold keys this class never parsed.
        return jsonObject.toString();
    }
}
