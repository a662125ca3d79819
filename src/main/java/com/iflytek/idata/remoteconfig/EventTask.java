/*
 * Validates one EventEntity and then, depending on mode, caches it or begins or ends it as a
 * template event. The constructor stamps the event in place with the current session id and time,
 * so both reflect when the task was created, not when it runs. run rejects an empty id, an id
 * failing the maxTextLength check, or a negative duration. It also drops the event when no session
 * id exists at run time.
 */
package com.iflytek.idata.remoteconfig;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.idata.CacheStore;
import com.iflytek.idata.TemplateEventManager;
import com.iflytek.idata.config.CollectorConfig;
import com.iflytek.idata.entity.EventEntity;
import com.iflytek.idata.util.CommonUtil;
import com.iflytek.idata.util.Logger;

public class EventTask implements Runnable {

    private Context context;
    private EventEntity event;
    /**
     * 0 caches the event, 1 begins a template event and 2 ends one; any other value passes
     * validation and then does nothing.
     */
    private int mode;

    public EventTask(Context context, EventEntity event, int mode) {
        this.context = context;
        this.mode = mode;

        event.sid = CollectorConfig.sessionId;
        event.startTp = System.currentTimeMillis();
        this.event = event;
    }

    private boolean isValidEvent(String eventId, long duration) {
        try {
            if (TextUtils.isEmpty(eventId)) {
                Logger.warn("Collector", "invalid event id");
                return false;
            }
            if (!CommonUtil.isLengthValid(eventId, CollectorConfig.maxTextLength)) {
                Logger.warn("Collector", "event id length is too large");
                return false;
            }
            if (duration < 0) {
                Logger.warn("Collector", "event duration cannot be negative");
                return false;
            }
        } catch (Exception e) {
            Logger.warn("Collector", "invalid event param " + e.toString());
            return false;
        }
        return true;
    }

    private void addEvent() {
        // The event is tagged only when a user is logged in with a non-empty id. An account event
        // whose id is TYPE_UNBIND_USER_ID still carries the old uid, then clears the login state,
        // so later events get none.
        if (CollectorConfig.userLoggedIn && !TextUtils.isEmpty(CollectorConfig.userId)) {
            event.uid = CollectorConfig.userId;
            if (EventEntity.TYPE_ACCOUNT.equals(event.type)
                    && EventEntity.TYPE_UNBIND_USER_ID.equals(event.id)) {
                CollectorConfig.userId = null;
                CollectorConfig.userLoggedIn = false;
            }
        }
        CacheStore.addEvent(context, event);
    }

    private void beginEvent() {
        TemplateEventManager.beginTemplateEvent(event);
    }

    private void endEvent() {
        TemplateEventManager.endTemplateEvent(context, event);
    }

    @Override
    public void run() {
        try {
            if (isValidEvent(event.id, event.duration)) {
                // An empty sessionId means no session has been opened or restored yet. The event is
                // dropped, not queued.
                if (TextUtils.isEmpty(CollectorConfig.sessionId)) {
                    Logger.warn("Collector", "Can't call onEvent before onResume");
                    return;
                }
            } else {
                return;
            }

            switch (mode) {
                case 0:
                    addEvent();
                    break;
                case 1:
                    beginEvent();
                    break;
                case 2:
                    endEvent();
                    break;
            }

        } catch (Exception e) {
            Logger.error("Collector", "call onEvent error:" + e);
        }
    }
}
