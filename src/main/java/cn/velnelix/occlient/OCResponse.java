/*
 * Wraps the envelope object of a server reply and exposes its status code, message, error, path,
 * timestamp and result payload. Fields are parsed one by one at construction. Missing or malformed
 * ones are logged and left at their defaults: null for strings and result, 0 for timestamp and
 * statusCode.
 */
package cn.velnelix.occlient;

import android.util.Log;

import org.json.JSONObject;

public class OCResponse {

    private String TAG = OCResponse.class.getSimpleName();

    /**
     * Kept so toString can print the whole original envelope.
     */
    private JSONObject jsonObject = null;

    private String msg;
    private JSONObject result;
    private String error;
    private long timestamp;
    private String path;
    private int statusCode;

    private OCResponse(JSONObject data) {
        jsonObject = data;
        parseJSONObject(data);
    }

    public static OCResponse fromJSONObject(JSONObject jsonObj) {
        return new OCResponse(jsonObj);
    }

    private void parseJSONObject(JSONObject jsObj) {
        if (jsObj.has("msg")) {
            try {
                this.msg = jsObj.getString("msg");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCResponse:", "msg 字段解析出错" + jsObj.toString());
            }
        } else {
            Log.d(TAG,"json msg 字段没有");
        }

        if (jsObj.has("result")) {
            try {
                // Only a nested JSON object is accepted. Any other value type throws inside the
                // try block, is logged, and leaves result null.
                this.result = jsObj.getJSONObject("result");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCResponse:", "result 字段解析出错" + jsObj.toString());
            }
        } else {
            Log.d(TAG,"json result 字段没有");
        }

        if (jsObj.has("error")) {
            try {
                // optString with a null fallback is used here, so an absent value leaves error
                // null.
                this.error = jsObj.optString("error", null);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCResponse:", "error 字段解析出错" + jsObj.toString());
            }
        } else {
            Log.d(TAG,"json error 字段没有");
        }

        if (jsObj.has("timestamp")) {
            try {
                this.timestamp = jsObj.getLong("timestamp");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCResponse:", "timestamp 字段解析出错" + jsObj.toString());
            }
        } else {
            Log.d(TAG,"json timestamp 字段没有");
        }

        if (jsObj.has("path")) {
            try {
                this.path = jsObj.optString("path", null);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCResponse:", "path 字段解析出错" + jsObj.toString());
            }
        } else {
            Log.d(TAG,"json path 字段没有");
        }


        if (jsObj.has("statusCode")) {
            try {
                // A value that cannot be read as an int is logged and leaves statusCode at 0.
                this.statusCode = jsObj.getInt("statusCode");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCResponse:", "statusCode 字段解析出错" + jsObj.toString());
            }
        } else {
            Log.d(TAG,"json statusCode 字段没有");
        }

    }


    public String getDate() {
        // Decimal text of the timestamp, or "0" when it was missing or unreadable.
        return "" + timestamp;
    }

    public String getError() {
        return error;
    }

    public String getMsg() {
        return msg;
    }

    public String getPath() {
        return path;
    }

    public JSONObject getResult() {
        return result;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isStatusCodeOK() {
        // Zero means success. Because a missing or unreadable statusCode also stays 0, an envelope
        // without that field counts as OK; for example, {"msg":"x"} passes this check and has a
        // null result.
        return getStatusCode() == 0 ;
    }

    @Override
    public String toString() {
        return "OCResponse{" +
                "TAG='" + TAG + '\'' +
                ", jsonObject=" + jsonObject +
                ", msg='" + msg + '\'' +
                ", result=" + result +
                ", error='" + error + '\'' +
                ", date='" + timestamp + '\'' +
                ", path='" + path + '\'' +
                ", statusCode=" + statusCode +
                '}';
    }
}
