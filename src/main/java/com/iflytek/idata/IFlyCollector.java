/*
 * A static front for the collector: every method fetches the EventCollector singleton and passes
 * its argument through, and nothing here checks the order of calls. onEvent is the only one that
 * builds anything. It hands the caller's EventInfo to a new EventEntity constructor and tags the
 * result TYPE_CUSTOM. EventInfo's fields can be set from outside only through its constructor
 * (eventId) and setUdMap, and every field can be read back through a getter.
 */
package com.iflytek.idata;

import android.content.Context;

import com.iflytek.idata.entity.EventEntity;

import java.util.Map;

/**
 * The app's entry to the collector: init once from the Application, resume/pause from each
 * Activity, events from anywhere. Everything hands on to EventCollector.
 */
public class IFlyCollector {

    public static class EventInfo {

        private String eventId;
        private String extension;
        private String moduleId;
        private String objectId;
        private long duration;
        /**
         * setUdMap stores the caller's map reference, so later changes the caller makes to that
         * map show through getUdMap.
         */
        private Map<String, String> udMap;

        /**
         * Only eventId is set here, so extension, moduleId and objectId stay null and duration
         * stays 0.
         */
        public EventInfo(String id) {
            this.eventId = id;
        }

        public String getEventId() {
            return eventId;
        }

        public String getExtension() {
            return extension;
        }

        public String getModuleId() {
            return moduleId;
        }

        public String getObjectId() {
            return objectId;
        }

        public long getDuration() {
            return duration;
        }

        public Map<String, String> getUdMap() {
            return udMap;
        }

        public void setUdMap(Map<String, String> udMap) {
            this.udMap = udMap;
        }
    }

    public static void init(Context context) {
        EventCollector.getInstance().init(context);
    }

    public static void onResume(Context context) {
        EventCollector.getInstance().onResume(context);
    }

    public static void onPause(Context context) {
        EventCollector.getInstance().onPause(context);
    }

    public static void onEvent(EventInfo info) {
        // A fresh EventEntity is built for each call, and info is not null-checked before it is
        // passed to that constructor.
        EventCollector.getInstance().onEvent(new EventEntity(info), EventEntity.TYPE_CUSTOM);
    }
}
