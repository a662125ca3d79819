/*
 * Builds a schema record from a JSONObject. The static factory calls the private constructor,
 * which keeps the given object and then reads each known key into its own field. Each key is
 * handled on its own. A missing key logs a debug line and leaves the field's default (null, 0 or
 * false). A failed read logs an error with the whole JSON and does not stop the other keys.
 * Getters expose the parsed fields, and toString returns the stored JSON.
 */
package cn.velnelix.occlient;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OCSchema {
    private String startSchemaId;
    private String name;
    private ArrayList<String> crsIdToStart;
    /**
     * Both timestamps stay 0 when the key is absent or not readable as a long, and their getters
     * return them as decimal strings.
     */
    private long created;
    private long modified;
    /**
     * True only when the JSON value reads as the text "1". For example "1" gives true, while "0",
     * "true" or a missing key give false.
     */
    private boolean active;
    private String loadTargets;
    private String loadARBindings;
    private ArrayList<OCARBinding> arBindings;
    private ArrayList<String> arbindingArray;
    /**
     * The same object passed to fromJSONObject, so getJsonObject and toString reflect it rather
     * than the parsed fields.
     */
    private JSONObject jsonObject = null;
    private static final String TAG = "OCSchema";

    private OCSchema(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        this.parseJSONObject(jsonObject);
    }

    public static OCSchema fromJSONObject(JSONObject jsonObject) {
        return new OCSchema(jsonObject);
    }


    /**
     * Every key is wrapped in its own try block, so one malformed key cannot leave a later field
     * unparsed.
     */
    private void parseJSONObject(JSONObject jsonObject) {
        if (jsonObject.has("startSchemaId")) {
            try {
                this.startSchemaId = jsonObject.getString("startSchemaId");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "startSchemaId 字段解析出错" + jsonObject.toString());
            }
        } else {
            Log.d(TAG, "json startSchemaId 字段没有");
        }

        if (jsonObject.has("name")) {
            try {
                this.name = jsonObject.getString("name");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "name 字段解析出错" + jsonObject.toString());
            }
        } else {
            Log.d(TAG, "json name 字段没有");
        }
        // The list is assigned only after every element has been added, so a failure leaves
        // crsIdToStart null instead of partly filled. A missing key yields an empty list, not
        // null.
        try {
            ArrayList<String> newOCKeys = new ArrayList<String>();
            if (jsonObject.has("crsIdToStart")) {

                // The value is read as text and then parsed as a JSON array, so a string such as
                // "[\"a\",\"b\"]" becomes the list [a, b].
                JSONArray jsonArray = OCUtil.getInstent().jsonArrayOfStringFromString(jsonObject.getString("crsIdToStart"));

                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        newOCKeys.add(jsonArray.getString(i));
                    }
                }
            } else {
                Log.d(TAG, "json crsKeyToStart 字段没有");
            }

            this.crsIdToStart = newOCKeys;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "crsKeyToStart 字段解析出错" + jsonObject.toString());
        }

        if (jsonObject.has("created")) {
            try {
                this.created = jsonObject.getLong("created");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "created 字段解析出错" + jsonObject.toString());
            }
        } else {
            Log.d(TAG, "json created 字段没有");
        }

        if (jsonObject.has("modified")) {
            try {
                this.modified = jsonObject.getLong("modified");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "modified 字段解析出错" + jsonObject.toString());
            }
        } else {
            Log.d(TAG, "json modified 字段没有");
        }

        if (jsonObject.has("active")) {
            try {
                // Conversion goes through OCUtil, which maps only "1" to true.
                this.active = OCUtil.getInstent().convertToBooleanFromString(jsonObject.getString("active"));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "active 字段解析出错" + jsonObject.toString());
            }
        } else {
            Log.d(TAG, "json active 字段没有");
        }

        if (jsonObject.has("loadTargets")) {
            try {
                this.loadTargets = jsonObject.getString("loadTargets");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "loadTargets 字段解析出错" + jsonObject.toString());
            }
        } else {
            Log.d(TAG, "json loadTargets 字段没有");
        }

        if (jsonObject.has("loadARBindings")) {
            try {
                this.loadARBindings = jsonObject.getString("loadARBindings");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "loadARBindings 字段解析出错" + jsonObject.toString());
            }
        } else {
            Log.d(TAG, "json loadARBindings 字段没有");
        }

        // Unlike crsIdToStart and arbindingArray, arBindings is read as a real nested JSON array,
        // and each element is turned into an OCARBinding by its own factory. If any element fails,
        // the field stays null.
        try {
            ArrayList<OCARBinding> ocARBindings = new ArrayList<OCARBinding>();
            if (jsonObject.has("arBindings")) {

                JSONArray jsonArray = jsonObject.getJSONArray("arBindings");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ocARBindings.add(OCARBinding.fromJSONObject(jsonArray.getJSONObject(i)));
                    }
                }
            } else {
                Log.d(TAG, "json arBindings 字段没有");
            }

            this.arBindings = ocARBindings;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "arBindings 字段解析出错" + jsonObject.toString());
        }

        try {
            ArrayList<String> abKeys = new ArrayList<String>();
            if (jsonObject.has("arbindingArray")) {

                // Parsed the same way as crsIdToStart: the value is JSON array text whose elements
                // are kept as strings.
                JSONArray jsonArray = OCUtil.getInstent().jsonArrayOfStringFromString(jsonObject.getString("arbindingArray"));
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        abKeys.add(jsonArray.getString(i));
                    }
                }
            } else {
                Log.d(TAG, "json arbindingArray 字段没有");
            }

            this.arbindingArray = abKeys;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "arbindingArray 字段解析出错" + jsonObject.toString());
        }

    }


    /**
     * Returns the internal list itself, so a caller that changes it changes this schema. The value
     * is null if parsing failed.
     */
    public ArrayList<OCARBinding> getArBindings() {
        return arBindings;
    }

    public ArrayList<String> getArbindingArray() {
        return arbindingArray;
    }

    /**
     * String concatenation renders the long in decimal. For example 1500 gives "1500", and an
     * absent key gives "0".
     */
    public String getCreated() {
        return "" + created;
    }

    /**
     * Returns the crsIdToStart list despite the differing getter name.
     */
    public ArrayList<String> getCrsKeyToStart() {
        return crsIdToStart;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public String getLoadARBindings() {
        return loadARBindings;
    }

    public String getLoadTargets() {
        return loadTargets;
    }

    public String getModified() {
        return "" + modified;
    }

    public String getName() {
        return name;
    }

    public String getStartSchemaId() {
        return startSchemaId;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Returns the text of the JSON this schema was built from, so fields changed elsewhere do not
     * show here.
     */
    @Override
    public String toString() {
        return jsonObject.toString();
    }
}
