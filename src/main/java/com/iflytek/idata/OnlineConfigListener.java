/*
 * A callback that receives online configuration parameters as a JSONObject.
 */
package com.iflytek.idata;

import org.json.JSONObject;

public interface OnlineConfigListener {

    void onDataReceived(JSONObject params);
}
