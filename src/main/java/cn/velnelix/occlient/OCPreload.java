/*
 * Parses the preload part of a server reply into typed fields and keeps the raw JSON for
 * getJsonObject and toString. Each field is read in its own try block. A missing field is logged
 * at debug level, and a malformed one is logged as an error and left at its default: null for
 * objects, 0 for timestamps, false for active. So one bad field never stops the others from being
 * read.
 */
package cn.velnelix.occlient;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OCPreload {

    private final static String TAG = OCPreload.class.getSimpleName();
    private ArrayList<String> arbindingArray;
    private boolean active;
    private long created;
    private ArrayList<String> crsIdToStart;
    private String loadARBindings;
    private String loadTargets;
    private long modified;
    private String name;
    private String startSchemaId;
    private ArrayList<OCARTarget> targets;


    /**
     * The raw input is kept as it was passed in and is used as the text of toString.
     */
    private JSONObject jsonObject = null;

    /**
     * Private, so instances come only from fromJSONObject, which parses everything at
     * construction.
     */
    private OCPreload(JSONObject data) {

        jsonObject = data;
        parseJSONObject(data);
    }


    public static OCPreload fromJSONObject(JSONObject jsonObj) {
        return new OCPreload(jsonObj);
    }

    private void parseJSONObject(JSONObject jsObj) {
        if (jsObj.has("startSchemaId")) {
            try {
                this.startSchemaId = jsObj.getString("startSchemaId");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCPreload:", "startSchemaId 字段解析出错" + jsObj.toString());
            }
        } else {
            Log.d(TAG,"json没有 "+"startSchemaId"+" 字段");
        }

        if (jsObj.has("name")) {
            try {
                this.name = jsObj.getString("name");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCPreload:", "name 字段解析出错" + jsObj.toString());
            }
        } else {
            Log.d(TAG,"json没有 "+"name"+" 字段");
        }

        if (jsObj.has("created")) {
            try {
                this.created = jsObj.getLong("created");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCPreload:", "created 字段解析出错" + jsObj.toString());
            }
        } else {
            Log.d(TAG,"json没有 "+"created"+" 字段");
        }

        if (jsObj.has("modified")) {
            try {
                this.modified = jsObj.getLong("modified");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCPreload:", "modified 字段解析出错" + jsObj.toString());
            }
        } else {
            Log.d(TAG,"json没有 "+"modified"+" 字段");
        }

        if (jsObj.has("active")) {
            try {
                // The value is read as a string and then converted, so a JSON boolean arrives as
                // its text and is converted from that.
                this.active = OCUtil.getInstent().convertToBooleanFromString(jsObj.getString("active"));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCPreload:", "active 字段解析出错" + jsObj.toString());
            }
        } else {
            Log.d(TAG,"json没有 "+"active"+" 字段");
        }

        if (jsObj.has("loadTargets")) {
            try {
                this.loadTargets = jsObj.getString("loadTargets");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCPreload:", "loadTargets 字段解析出错" + jsObj.toString());
            }
        } else {
            Log.d(TAG,"json没有 "+"loadTargets"+" 字段");
        }

        if (jsObj.has("loadARBindings")) {
            try {
                this.loadARBindings = jsObj.getString("loadARBindings");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCPreload:", "loadARBindings 字段解析出错" + jsObj.toString());
            }
        } else {
            Log.d(TAG,"json没有 "+"loadARBindings"+" 字段");
        }

        if (jsObj.has("crsIdToStart")) {
            try {
                // getString turns a nested JSON array into its text, so both a real array and a
                // string holding one end up re-parsed by the helper.
                String arrayValue = jsObj.getString("crsIdToStart");
                // If any element fails to parse, the helper throws and crsIdToStart keeps its
                // previous value (null on a fresh object).
                this.crsIdToStart = parseStringOfArrayListFromJSONArrayString(arrayValue);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCPreload:", "crsIdToStart 字段解析出错" + jsObj.toString());
            }
        } else {
            Log.d(TAG,"json没有 "+"crsIdToStart"+" 字段");
        }

        if (jsObj.has("arbindingArray")) {
            try {
                String arrayValue = jsObj.getString("arbindingArray");
                this.arbindingArray = parseStringOfArrayListFromJSONArrayString(arrayValue);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCPreload:", "arbindingArray 字段解析出错" + jsObj.toString());
            }
        } else {
            Log.d(TAG,"json没有 "+"arbindingArray"+" 字段");
        }

        if (jsObj.has("targets")) {
            try {
                JSONArray arrayValue = jsObj.getJSONArray("targets");
                // Each target is built with isBackup set to true. If any element throws, the whole
                // list is dropped and targets stays null rather than partly filled.
                this.targets = parseOCARTargetOfArrayListFromJSONArray(arrayValue, true);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCPreload:", "targets 字段解析出错" + jsObj.toString());
            }
        } else {
            Log.d(TAG,"json没有 "+"targets"+" 字段");
        }

    }

    /**
     * Keeps the order of the array, and an empty array gives an empty list rather than null.
     */
    private ArrayList<OCARTarget> parseOCARTargetOfArrayListFromJSONArray(JSONArray arrayValue, boolean isBackup) throws JSONException {
        ArrayList<OCARTarget> ocarTargetList = new ArrayList<OCARTarget>();
        for(int i = 0; i < arrayValue.length(); i++){
            ocarTargetList.add( OCARTarget.fromJSONObject( arrayValue.getJSONObject( i ), isBackup) );
        }
        return ocarTargetList;
    }

    /**
     * Parses the text as a JSON array and converts each element with getString. For example,
     * "[\"a\",\"b\"]" gives ["a","b"], and a string that is not an array throws JSONException.
     */
    private ArrayList<String> parseStringOfArrayListFromJSONArrayString(String arrayValue) throws JSONException {

        JSONArray jsArray = new JSONArray(arrayValue);

        ArrayList<String> stringList = new ArrayList<String>();
        for(int i = 0; i < jsArray.length(); i++){
            stringList.add(jsArray.getString(i));
        }
        return stringList;
    }

    /**
     * Returns the stored list itself, which is null when the field was missing or malformed.
     */
    public ArrayList<String> getArbindingArray() {
        return arbindingArray;
    }

    public String getCreated() {
        // Gives the timestamp as decimal text, so a missing field reads as "0".
        return created+"";
    }

    /**
     * Returns the list parsed from crsIdToStart.
     */
    public ArrayList<String> getCrsKeyToStart() {
        return crsIdToStart;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public String getModified() {
        return modified+"";
    }

    public String getName() {
        return name;
    }

    public String getStartSchemaId() {
        return startSchemaId;
    }

    public ArrayList<OCARTarget> getTargets() {
        return targets;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Despite the name, this returns the raw string value, or null when the field was absent.
     */
    public String isLoadARBindings() {
        return loadARBindings;
    }

    public String isLoadTargets() {
        return loadTargets;
    }

    @Override
    public String toString() {
        return jsonObject.toString();
    }

}
