// Stand-in for the Umeng push SDK's PushAgent (com.umeng.sdk:push fails the JVM verifier here and
// its servers can't be had): keeps each alias type's alias in memory and reports each call's
// result through the callback.
package com.umeng.message;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PushAgent {
    private static PushAgent instance;
    private final Map<String, String> aliases = new HashMap<>();

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public synchronized void setAlias(String alias, String type, UTrack.ICallBack callback) {
        if (TextUtils.isEmpty(alias) || TextUtils.isEmpty(type)) {
            callback.onMessage(false, "alias and type must not be empty");
            return;
        }
        aliases.put(type, alias);
        callback.onMessage(true, "alias " + type + ":" + alias + " set");
    }

    public synchronized void deleteAlias(String alias, String type, UTrack.ICallBack callback) {
        if (TextUtils.isEmpty(alias) || !alias.equals(aliases.get(type))) {
            callback.onMessage(false, "alias " + type + ":" + alias + " not set");
            return;
        }
        aliases.remove(type);
        callback.onMessage(true, "alias " + type + ":" + alias + " deleted");
    }
}
