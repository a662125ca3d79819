/*
 * Public entry point that turns app callbacks into work on one background HandlerThread. Each call
 * posts a task (EventTask, ErrorTask, SendTask, session tasks, config fetchers) or a local
 * Runnable to that thread's handler, so the work runs one item at a time in posting order. init
 * must run first: it creates the thread and handler, then posts config loading and collector setup
 * ahead of anything posted later. Page tracking keeps a stack of open pages that onPageStart
 * pushes and onPageEnd pops on the handler thread. In debug mode a periodic handler snapshots
 * session timing and open events every two minutes.
 */
package com.iflytek.idata;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.iflytek.collector.common.Collector;
import com.iflytek.idata.remoteconfig.ErrorTask;
import com.iflytek.idata.remoteconfig.EventTask;
import com.iflytek.idata.remoteconfig.JsonTask;
import com.iflytek.idata.remoteconfig.SessionPauseTask;
import com.iflytek.idata.remoteconfig.SessionResumeTask;
import com.iflytek.idata.remoteconfig.SendTask;
import com.iflytek.idata.remoteconfig.SysConfigFetcher;
import com.iflytek.idata.remoteconfig.OnlineConfigFetcher;
import com.iflytek.idata.config.CollectorConfig;
import com.iflytek.idata.config.DataKeys;
import com.iflytek.idata.entity.ErrorEntity;
import com.iflytek.idata.entity.EventEntity;
import com.iflytek.idata.util.CommonUtil;
import com.iflytek.idata.util.Logger;

import java.util.Stack;

import org.json.JSONObject;

public class EventCollector {

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile EventCollector singleton = null;
    private Context context;
    private Handler handler;
    private HandlerThread handlerThread;

    /**
     * Open page events, oldest at the bottom; the runnables from onPageStart and onPageEnd push
     * and pop it on the handler thread.
     */
    public Stack<EventEntity> pageStack = new Stack<>();

    private EventCollector() {

    }

    public static EventCollector getInstance() {
        if (singleton == null) {
            synchronized (EventCollector.class) {
                if (singleton == null) {
                    singleton = new EventCollector();
                }
            }
        }
        return singleton;
    }

    /**
     * Copies stored system config into CollectorConfig. Each getLong falls back to the value
     * already in CollectorConfig, so missing keys leave the defaults untouched, and an empty
     * header_params leaves extraParams as it is.
     */
    private void loadConfig() {

        Logger.debug("Collector", "init config");

        SharedPreferences sharedPreferences = CacheStore.getSystemConfigPrefs(context);

        if (null != sharedPreferences) {

            CollectorConfig.sessionTimeout = sharedPreferences.getLong("session_restart_interval",
                    CollectorConfig.sessionTimeout);

            String params = sharedPreferences.getString("header_params", "");
            if (!TextUtils.isEmpty(params)) {
                CollectorConfig.extraParams = JsonConverter.parseParams(params);
            }

            CollectorConfig.sendInterval = sharedPreferences.getLong("send_interval",
                    CollectorConfig.sendInterval);

            long maxCacheSize = sharedPreferences.getLong("max_cache_size", 2097152L);
            // The cast applies to maxCacheSize before the divisions, so the size is passed in
            // whole megabytes, rounded down: the default 2097152 bytes becomes 2.
            Collector.setCacheSize((int) maxCacheSize / 1024 / 1024);

            Logger.debug("Collector", "config init : restart_interval = " + CollectorConfig.sessionTimeout
                    + ",send_interval = " + CollectorConfig.sendInterval + ",cache_size = " + maxCacheSize + ",head_params = " + params);

        }
    }

    /**
     * Posts a system config fetch once more than sysConfigCheckInterval have passed since
     * last_check_time. A missing key reads as 0, so the first run always fetches.
     */
    private void checkSystemConfig() {
        try {
            SharedPreferences sharedPreferences = CacheStore.getStatePrefs(context);
            if (null != sharedPreferences) {
                long lastTime = sharedPreferences.getLong("last_check_time", 0);
                long interval = System.currentTimeMillis() - lastTime;
                if (interval > CollectorConfig.sysConfigCheckInterval) {
                    handler.post(new SysConfigFetcher(context, null, "client_android"));
                }
            }
        } catch (Exception e) {
            Logger.error("Collector", "check system config error " + e.toString());
        }
    }

    void init(Context context) {

        // Stores the application context, which lives as long as the process, rather than the
        // passed context.
        this.context = context.getApplicationContext();

        // The posting methods below all use handler, which stays null until this point, so init
        // must run before any of them.
        handlerThread = new HandlerThread("iFlyCollector");
        handlerThread.start();
        handler = new PeriodicHandler(this.context, handlerThread.getLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {

                // loadConfig runs before setHeaderParams so the collector gets the header params
                // restored from prefs. checkSystemConfig comes last, so any fetch it posts queues
                // behind work already posted.
                loadConfig();
                Collector.setHeaderParams(CollectorConfig.extraParams);
                Collector.init(EventCollector.this.context);
                checkSystemConfig();
            }
        });

        // The periodic tick starts only in debug mode. The first tick fires after 120000 ms, and
        // onPeriodTick reschedules itself with the same delay.
        if (CollectorConfig.debugEnabled) {
            Message message = handler.obtainMessage(PeriodicHandler.MSG_PERIOD_TICK);
            handler.sendMessageDelayed(message, 120000L);
        }
    }

    public void requestOnlineConfig(OnlineConfigListener listener) {

        handler.post(new OnlineConfigFetcher(context, listener, "custom"));
    }

    /**
     * The three event methods differ only in the type they set and the mode passed to EventTask: 1
     * for begin, 0 for a one-shot event, 2 for end.
     */
    public void onEventBegin(EventEntity entity) {
        entity.type = EventEntity.TYPE_CUSTOM;
        handler.post(new EventTask(context, entity, 1));
    }

    public void onEvent(EventEntity entity, String fromType) {
        entity.type = fromType;
        handler.post(new EventTask(context, entity, 0));
    }

    public void onEventEnd(String eventId) {
        // Only the id is known at end time, so a fresh entity carries it to EventTask.
        EventEntity entity = new EventEntity(eventId);
        entity.type = EventEntity.TYPE_CUSTOM;

        handler.post(new EventTask(context, entity, 2));
    }

    // 异常
    public synchronized void reportError(String errorType, String msg) {

        // The fields are filled on the caller's thread, so sid and startTp reflect the moment of
        // the call, not the time ErrorTask runs.
        ErrorEntity errorEntity = new ErrorEntity();
        errorEntity.sid = CollectorConfig.sessionId;
        errorEntity.startTp = System.currentTimeMillis();
        errorEntity.msg = CommonUtil.formatMessage(msg);
        errorEntity.errorType = errorType;
        errorEntity.appver = CommonUtil.getAppVersion(context);
        errorEntity.ramSize = CommonUtil.getRamSize(context);
        errorEntity.romSize = CommonUtil.getRomSize(context);

        handler.post(new ErrorTask(context, errorEntity));
    }

    public void postJsonData(JSONObject js, boolean highPriority) {
        handler.post(new JsonTask(context, js, highPriority));
    }

    public void flush() {
        handler.post(new SendTask(context));
    }

    // 当触发Activity切换时调用onResume
    public void onResume(Context context) {

        // The class name of the calling context is stored in CollectorConfig.activityName, so
        // onPause can match it against this onResume.
        CollectorConfig.activityName = context.getClass().getName();

        // The task gets the application context, while activityName keeps the activity's own class
        // name.
        handler.post(new SessionResumeTask(context.getApplicationContext()));
    }

    // 当页面公开显示时调用，用来跟踪页面访问路径
    public void onPageStart(String name) {

        // The start time is taken when the runnable executes on the handler thread, not at the
        // call.
        class StartPageRunnable implements Runnable {

            private String pageName;

            public StartPageRunnable(String pageName) {
                this.pageName = pageName;
            }

            @Override
            public void run() {

                try {
                    EventEntity entity = new EventEntity(pageName);
                    entity.type = EventEntity.TYPE_PAGE;
                    entity.startTp = System.currentTimeMillis();
                    pageStack.push(entity);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        handler.post(new StartPageRunnable(name));
    }

    // 当页面对用户不可见或Home按钮键按下调用，用来保存数据
    public void onPause(Context context) {

        // A pause whose context class differs from the last onResume is ignored, so only the most
        // recently resumed activity can pause the session. Example: resume A, then pause B, posts
        // nothing.
        if (!context.getClass().getName().equals(CollectorConfig.activityName)) {
            Logger.info("Collector", "onPause called without context "
                    + "from corresponding onResume");
            return;
        }

        handler.post(new SessionPauseTask(context));
    }

    public void onPageEnd(final String name) {

        class EndPageRunnable implements Runnable {

            private String pageName;

            public EndPageRunnable(String pageName) {
                this.pageName = pageName;
            }

            @Override
            public void run() {

                try {
                    // Only the page on top of the stack can end. Example: start A, start B, end A
                    // finds B on top, logs, and leaves both open; a later end B, then end A,
                    // closes both.
                    if (!pageStack.isEmpty()
                            && pageStack.peek().id.equals(pageName)) {

                        EventEntity entity = pageStack.pop();
                        entity.sid = CollectorConfig.sessionId;
                        // The duration runs from the push in onPageStart to now, both measured on
                        // the handler thread.
                        entity.duration = System.currentTimeMillis() - entity.startTp;

                        // uid is attached only while CollectorConfig.userLoggedIn is set and userId
                        // is non-empty.
                        if (CollectorConfig.userLoggedIn
                                && !TextUtils.isEmpty(CollectorConfig.userId)) {
                            entity.uid = CollectorConfig.userId;
                        }

                        // Written straight to the event cache from the handler thread; addEvent
                        // may run a send there synchronously.
                        CacheStore.addEvent(context, entity);

                    } else {
                        Logger.info("Collector", "onPageEnd called without 'PageName' "
                                + "from corresponding onPageStart");
                        return;
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }
        }

        handler.post(new EndPageRunnable(name));
    }

    /**
     * Same as flush, except the SendTask gets the caller's context instead of the stored
     * application context.
     */
    public void flushContext(Context context) {
        handler.post(new SendTask(context));
    }

    //定时任务
    static class PeriodicHandler extends Handler {

        static final int MSG_PERIOD_TICK = 1;
        private Context appContext;

        public PeriodicHandler(Context appContext, Looper looper) {
            super(looper);
            this.appContext = appContext;
        }

        private void onPeriodTick() {

            long curTime = System.currentTimeMillis();

            SharedPreferences sharedPreferences = CacheStore.getStatePrefs(appContext);
            if (null != sharedPreferences) {
                long start = sharedPreferences.getLong(DataKeys.START_MILLIS, -1);
                // A stored start time means a session is open. Its span since
                // CollectorConfig.firstResumeTime (where a debug session begins, as the pause task
                // counts it) is then saved as DURATION, with the current time as END_MILLIS.
                if (start >= 0) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong(DataKeys.DURATION,
                            curTime - CollectorConfig.firstResumeTime);
                    editor.putLong(DataKeys.END_MILLIS, curTime);
                    editor.apply();
                }
            }
            // Each tick snapshots the open begin/end events to the temp cache, where
            // mergeUnfinishedEvents can later move them into the event cache.
            TemplateEventManager.flushAll(appContext);
            // Re-arms the tick, so once started it keeps running every 120000 ms.
            Message message = obtainMessage(MSG_PERIOD_TICK);
            sendMessageDelayed(message, 120000L);
        }

        @Override
        public void handleMessage(Message msg) {
            if (null == msg)
                return;
            switch (msg.what) {
                case MSG_PERIOD_TICK:
                    onPeriodTick();
                    break;
                default:
                    break;
            }
        }
    }

}
