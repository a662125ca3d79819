/*
 * Keeps begin/end events open in a static map until their end arrives, then writes each finished
 * event to the event cache. Every end and every flushAll rewrites the temp event snapshot through
 * CacheStore.saveTempEvents.
 */
package com.iflytek.idata;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.idata.config.CollectorConfig;
import com.iflytek.idata.entity.EventEntity;
import com.iflytek.idata.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Tracks begin/end events in a static map keyed by id. Beginning the same id twice replaces
 * the earlier entry.
 */
public class TemplateEventManager {

    private static Map<String, EventEntity> templateEvents = new HashMap<>();

    private static void finishEntity(long endTime, EventEntity entity) {

        // Sets the duration as end minus start and attaches uid under the same login rule that
        // page events use.
        entity.duration = endTime - entity.startTp;

        if (CollectorConfig.userLoggedIn
                && !TextUtils.isEmpty(CollectorConfig.userId)) {
            entity.uid = CollectorConfig.userId;
        }

    }

    public static void flushAll(Context context) {

        Set<Map.Entry<String, EventEntity>> entrySet = templateEvents
                .entrySet();

        long endTime = System.currentTimeMillis();

        // Durations are updated in place but the entries stay in the map, so a later end
        // recomputes them.
        for (Map.Entry<String, EventEntity> entry : entrySet) {
            finishEntity(endTime, entry.getValue());
        }

        CacheStore.saveTempEvents(context, templateEvents);
    }

    public static void endTemplateEvent(Context context, EventEntity entity) {

        if (templateEvents.containsKey(entity.id)) {
            EventEntity cache = templateEvents.get(entity.id);
            // The end entity's startTp is used as the end time for the cached begin entity.
            finishEntity(entity.startTp, cache);
            CacheStore.addEvent(context, cache);
            // Removal is followed by a fresh snapshot so the ended event is not later merged again
            // as unfinished; if the map is now empty, the temp file is deleted.
            templateEvents.remove(entity.id);
            CacheStore.saveTempEvents(context, templateEvents);
        } else {
            Logger.info("Collector",
                    "Call onEventEnd before onEventBegin");
        }

    }

    public static void beginTemplateEvent(EventEntity entity) {
        // The check runs before put, so the map can reach 101 entries. Once it is over 100, even
        // re-beginning an existing id is refused.
        if (templateEvents.size() > 100) {
            Logger.error("Collector",
                    "too many template events,please call onEventEnd to decrease first!");
        } else {
            templateEvents.put(entity.id, entity);
        }
    }

}
