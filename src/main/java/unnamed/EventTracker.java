/*
 * Reports analytics events to IFlyCollector by wrapping an event id in an EventInfo and passing it
 * to onEvent. One overload also attaches a map of string properties through setUdMap.
 */
package unnamed;

import com.iflytek.idata.IFlyCollector;

import java.util.Map;

/**
 * 事件的埋点属性
 */
public class EventTracker {

    public static void trackEvent(String id){
        IFlyCollector.EventInfo eventInfo = new IFlyCollector.EventInfo(id);
        IFlyCollector.onEvent(eventInfo);
    }

    public static void trackEvent(String id,Map<String,String> map){
        IFlyCollector.EventInfo eventInfo = new IFlyCollector.EventInfo(id);
        eventInfo.setUdMap(map);
        IFlyCollector.onEvent(eventInfo);
    }

}
