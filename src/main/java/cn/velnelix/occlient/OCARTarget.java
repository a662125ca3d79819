/*
 * Holds one AR recognition target built from a server JSON record. The constructor keeps the
 * record and copies its fields into typed members, parsing each field on its own, so a missing or
 * malformed key only leaves that member at its default and logs the full record. The caller
 * decides whether the image arrives as a URL to download or as inline Base64 bytes. Downloads go
 * through Downloader to a path derived from the target ID, and loadLocalImageFile later reads that
 * file back into the image bytes.
 */
package cn.velnelix.occlient;

import android.util.Base64;
import android.util.Log;

import cn.velnelix.occlient.net.AsyncCallback;
import cn.velnelix.occlient.net.Downloader;

import org.json.JSONObject;

public class OCARTarget {
    private static final String TAG = "OCARTarget";

    private String meta;
    private String type;
    private String imageUrl;
    private byte[] image;
    private String targetId;
    private long created;
    private long modified;

    private int grade;
    private String name;
    private String size;
    private boolean active;

    /**
     * The unparsed record, kept so toString can return it verbatim.
     */
    private JSONObject jsonObject = null;

    /**
     * Private so instances are only made through fromJSONObject; the JSON is stored before
     * parsing, so it is kept even if every field fails.
     */
    private OCARTarget(JSONObject json, boolean imageIsUrl) {
        this.jsonObject = json;
        parseJSONObject(json, imageIsUrl);
    }

    public static OCARTarget fromJSONObject(JSONObject json, boolean imageIsUrl) {
        return new OCARTarget(json, imageIsUrl);
    }

    private boolean imageIsUrl() {
        return imageUrl != null;
    }

    private boolean isValid() {
        return true;
    }

    /**
     * Each key is checked with has before reading, and each read has its own catch, so a bad value
     * such as a non-numeric grade leaves grade at 0 and parsing goes on with the next key; absent
     * strings stay null, numbers stay 0 and active stays false.
     */
    private void parseJSONObject(JSONObject json, boolean imageIsUrl) {
        if (json.has("name")) {
            try {
                name = json.getString("name");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG+":", "name 字段解析错误-完整json:" + json.toString());
            }
        } else {
            Log.d(TAG, "json没有 name 字段");
        }
        if (json.has("created")) {
            try {
                created = json.getLong("created");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG+":", "created 字段解析错误-完整json:" + json.toString());
            }
        } else {
            Log.d(TAG, "json没有 created 字段");
        }
        if (json.has("grade")) {
            try {
                grade = json.getInt("grade");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG+":", "grade 字段解析错误-完整json:" + json.toString());
            }
        } else {
            Log.d(TAG, "json没有 grade 字段");
        }
        if (json.has("image")) {
            try {
                // The same image key means two things: with imageIsUrl the text is kept as
                // imageUrl and image stays null, otherwise it is Base64-decoded into image and
                // imageUrl stays null; malformed Base64 throws and is caught below.
                if (imageIsUrl) {
                    imageUrl = json.getString("image");
                } else {
                    image = Base64.decode(json.getString("image"), Base64.DEFAULT);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG+":", "imageUrl 字段解析错误-完整json:" + json.toString());
            }
        } else {
            Log.d(TAG, "json没有 imageUrl 字段");
        }
        if (json.has("targetId")) {
            try {
                targetId = json.getString("targetId");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG+":", "targetId 字段解析错误-完整json:" + json.toString());
            }
        } else {
            Log.d(TAG, "json没有 targetId 字段");
        }
        if (json.has("modified")) {
            try {
                modified = json.getLong("modified");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG+":", "modified 字段解析错误-完整json:" + json.toString());
            }
        } else {
            Log.d(TAG, "json没有 modified 字段");
        }
        if (json.has("meta")) {
            try {
                meta = json.getString("meta");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG+":", "meta 字段解析错误-完整json:" + json.toString());
            }
        } else {
            Log.d(TAG, "json没有 meta 字段");
        }
        if (json.has("active")) {
            try {
                // active is read as text and converted to a boolean by OCUtil.
                active = OCUtil.getInstent().convertToBooleanFromString(json.getString("active"));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG+":", "active 字段解析错误-完整json:" + json.toString());
            }
        } else {
            Log.d(TAG, "json没有 active 字段");
        }
        if (json.has("type")) {
            try {
                type = json.getString("type");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG+":", "type 字段解析错误-完整json:" + json.toString());
            }
        } else {
            Log.d(TAG, "json没有 type 字段");
        }

        if (json.has("size")) {
            try {
                size = json.getString("size");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG+":", "size 字段解析错误-完整json:" + json.toString());
            }
        } else {
            Log.d(TAG, "json没有 size 字段");
        }
    }

    /**
     * Downloads from imageUrl, which is set only when the record was parsed with imageIsUrl true,
     * to the given path; replace is passed through to Downloader, and each failure, progress and
     * success event is forwarded unchanged to the caller's callback.
     */
    public void downloadContentToLocalPath(String theARTargetLocalAbsolutePath, boolean replace, final AsyncCallback<String> callback) {
        Downloader.download(getImageUrl(), theARTargetLocalAbsolutePath, replace, new AsyncCallback<String>() {
            @Override
            public void onFail(Throwable exception) {
                callback.onFail(exception);
            }

            @Override
            public void onProgress(String path, float progress) {
                callback.onProgress(path, progress);
            }

            @Override
            public void onSuccess(String o) {
                callback.onSuccess(o);
            }
        });

    }

    /**
     * Timestamps are stored as long and returned as decimal text, so created 1500 gives "1500" and
     * a missing field gives "0"; getModified works the same way.
     */
    public String getCreated() {
        return created + "";
    }

    public int getGrade() {
        return grade;
    }

    public byte[] getImage() {
        return image;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The path depends only on targetId, so it is the same place loadLocalImageFile reads from.
     */
    public String getLocalAbsolutePath() {
        return Downloader.fullPathForTargetFile(getTargetId());
    }

    public String getMeta() {
        return meta;
    }

    public String getModified() {
        return modified + "";
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getType() {
        return type;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Replaces image with the bytes of the file at getLocalAbsolutePath, overwriting any bytes
     * decoded during parsing.
     */
    public void loadLocalImageFile() {
        String localAPPFilePath = this.getLocalAbsolutePath();
        image = OCUtil.getInstent().readFileContentAsBytes(localAPPFilePath);
    }

    @Override
    public String toString() {
        // Returns the original record's text rather than one rebuilt from the fields.
        return jsonObject.toString();
    }
}
