/*
 * A Runnable that stores one ErrorEntity through CacheStore using the context given at
 * construction. Any exception during storage is logged, not rethrown, so the executing thread
 * carries on.
 */
package com.iflytek.idata.remoteconfig;

import android.content.Context;

import com.iflytek.idata.CacheStore;
import com.iflytek.idata.entity.ErrorEntity;
import com.iflytek.idata.util.Logger;

public class ErrorTask implements Runnable {

    private Context context;
    private ErrorEntity error;

    public ErrorTask(Context context, ErrorEntity error) {
        this.context = context;
        this.error = error;
    }

    private void reportError() {
        CacheStore.addError(context, error);
    }

    @Override
    public void run() {
        try {
            reportError();
        } catch (Exception e) {
            Logger.error("Collector", "call onError error:" + e);
        }
    }
}
