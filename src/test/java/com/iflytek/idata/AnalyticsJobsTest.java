/*
 * Drives the analytics collector through its jobs under Robolectric, with a stub server standing
 * in for both the log and config endpoints: events are cached and then uploaded, sessions open and
 * close, pages and timed events get durations, errors and free JSON logs are cached or sent,
 * remote config is stored and delivered, and frame rates are reported. The collector does its work
 * on its own handler, so each test calls drain() after an action and only then reads the cache
 * files with cached() or the stub's records with received() and find(). The server is static and
 * shared by every test in the class. setUp resets the static CollectorConfig limits and clears the
 * server's records, so each test starts from the same send and session rules.
 */
package com.iflytek.idata;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;

import com.iflytek.aisched.MainActivity;
import com.iflytek.aisched.R;
import com.iflytek.collector.common.CacheHelper;
import com.iflytek.collector.common.config.Config;
import com.iflytek.idata.config.CollectorConfig;
import com.iflytek.idata.config.DataKeys;
import com.iflytek.idata.entity.EventEntity;
import com.iflytek.idata.frame.FrameMonitor;
import com.iflytek.idata.nativecrash.NaitveCrashCollect;
import com.iflytek.idata.remoteconfig.OnlineConfigFetcher;
import com.iflytek.idata.remoteconfig.SessionResumeTask;
import com.iflytek.idata.util.Linker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.Settings;
import stubserver.StubServer;
import unnamed.EventTracker;
import unnamed.TrackedActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the analytics SDK, from the app's start (MainApplication runs IFlyCollector.init). */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {
    /**
     * Started once for the class; its record list would pile up across tests if setUp did not
     * clear it.
     */
    static StubServer server;
    Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start();
        // Before each test's Application is created, so the config fetch at init reaches the stub.
        Settings.pointSdkAt(server);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Points the app's API at this class's server again before every test.
        Settings.pointAt(server);
        // Finishes whatever work is still queued on the collector from app start or from the
        // previous test before the config is reset and the records are cleared.
        drain();
        // -1 turns off sending by interval, so events stay cached until the cache reaches
        // maxEventSize.
        CollectorConfig.sendInterval = -1;
        CollectorConfig.sessionTimeout = 30 * 1000L;
        // 20 * 1024 = 20480 bytes of cached events before a send is forced.
        CollectorConfig.maxEventSize = 20 * 1024L;
        // Each test then sees only the uploads it caused.
        server.log.records.clear();
    }

    /** Waits until the collector's thread has run everything posted to it so far. */
    static void drain() {
        // The handler is a private field, so it is read by reflection; idling the shadow of its
        // looper runs the messages already due on it, but not those posted for a later time.
        Handler handler = ReflectionHelpers.getField(EventCollector.getInstance(), "handler");
        shadowOf(handler.getLooper()).idle();
    }

    /** The records of one of CacheStore's ",{..},{..}" files. */
    static JSONArray cached(Context context, String name) throws Exception {
        String data = CacheStore.readFile(context, name);
        // Records are stored each with a leading comma, e.g. ",{a},{b}"; dropping the first
        // character and adding brackets gives "[{a},{b}]". A file that does not exist (null) gives
        // an empty array.
        return data == null ? new JSONArray() : new JSONArray("[" + data.substring(1) + "]");
    }

    /** Every entry of kind (boot, close, event, error) the stub received under product. */
    static List<JSONObject> received(String product, String kind) throws Exception {
        List<JSONObject> all = new ArrayList<>();
        // Iterates over a copy, so records the stub appends during the loop do not disturb the
        // iteration.
        for (JSONObject record : new ArrayList<>(server.log.records)) {
            JSONArray items = record.getJSONObject("log").optJSONArray(kind);
            // The null check and the product filter sit in the loop condition, so a record of
            // another product, or one without this kind, adds nothing.
            for (int i = 0; items != null && product.equals(record.getString("product")) && i < items.length(); i++) {
                all.add(items.getJSONObject(i));
            }
        }
        return all;
    }

    /**
     * Returns the first item whose "id" equals id, or null; optString gives "" for an item without
     * an id, so such items never match a non-empty id.
     */
    static JSONObject find(List<JSONObject> items, String id) throws Exception {
        for (JSONObject item : items) {
            if (id.equals(item.optString("id"))) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void starSwitchEventIsStoredAndUploadedAndCacheClearedOnlyOnSuccess() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwitchCompat star = activity.findViewById(R.id.switch_top);
        // Up to 100 rounds, each advancing the main looper 100 ms and sleeping 50 ms of real time,
        // until the screen enables the star switch.
        for (int i = 0; i < 100 && !star.isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        drain();
        // Exactly one boot entry: app start opened one session and its boot was uploaded.
        assertEquals(1, received("salog", "boot").size());

        star.performClick();
        drain();
        JSONObject event = cached(app, CacheStore.getEventCacheName()).getJSONObject(0);
        assertEquals("sc_1", event.getString("id"));
        assertEquals("custom", event.getString("type"));
        assertEquals(CollectorConfig.sessionId, event.getString("sid"));
        // A positive index shows the collector numbered the event.
        assertTrue(event.getInt("index") > 0);
        // The screens' events with properties take the same path (SchedContentActivity's sc_3).
        EventTracker.trackEvent("sc_3", Collections.singletonMap("id", "42"));
        drain();
        JSONObject withMap = cached(app, CacheStore.getEventCacheName()).getJSONObject(1);
        assertEquals("42", withMap.getJSONObject("udmap").getString("id"));
        // Each new event takes the next index, e.g. 5 then 6.
        assertEquals(event.getInt("index") + 1, withMap.getInt("index"));
        // With interval sending off and the cache far below 20480 bytes, nothing has been uploaded
        // yet.
        assertNull(find(received("salog", "event"), "sc_1"));

        // A server that answers without taking the upload: the collector's cache file stays.
        CollectorConfig.sendInterval = 1;
        Config.logUrl = server.log.configUrl();
        star.performClick();
        drain();
        // The pending events have moved out of the event cache into the per-product "salog" cache,
        // which stays because the upload was not accepted.
        String cache = CacheHelper.getCachePath(app, "salog");
        assertEquals(1, CacheHelper.readCache(cache).length());

        Config.logUrl = server.log.logUrl();
        // With the real log URL the next click sends the held cache together with the new event.
        star.performClick();
        drain();
        // The product cache file is deleted only after an accepted upload.
        assertFalse(new File(cache).exists());
        // Four events: the three clicks plus sc_3.
        assertEquals(4, received("salog", "event").size());
        // The uploaded sc_1 matches the cached record field for field.
        assertEquals(event.toString(), find(received("salog", "event"), "sc_1").toString());
        assertEquals(0, cached(app, CacheStore.getEventCacheName()).length());
    }

    @Test
    public void sessionsOpenExtendAndCloseOnResumeAndPause() throws Exception {
        // setup() runs create, start and resume, which opens a session.
        ActivityController<TrackedActivity> screen = Robolectric.buildActivity(TrackedActivity.class).setup();
        drain();
        String first = CollectorConfig.sessionId;
        assertEquals(first, received("salog", "boot").get(0).getString("sid"));
        // Lets 20 ms pass, so the duration saved on pause is at least 20.
        Thread.sleep(20);
        screen.pause();
        drain();
        long duration = CacheStore.getStatePrefs(app).getLong(DataKeys.DURATION, 0);
        assertTrue(duration >= 20);

        screen.resume();
        drain();
        // A resume within the 30 s timeout keeps the same session.
        assertEquals(first, CollectorConfig.sessionId);
        screen.pause();
        drain();

        // With a 10 ms timeout the 30 ms pause that follows is long enough to end the session.
        CollectorConfig.sessionTimeout = 10;
        Thread.sleep(30);
        screen.resume();
        drain();
        assertNotEquals(first, CollectorConfig.sessionId);
        // The old session is closed with a duration at least the one saved at the first pause.
        JSONObject close = received("salog", "close").get(0);
        assertEquals(first, close.getString("sid"));
        assertTrue(close.getLong("dur") >= duration);
        // The second boot belongs to the session the resume opened.
        assertEquals(CollectorConfig.sessionId, received("salog", "boot").get(1).getString("sid"));
    }

    @Test
    public void pagesAndTimedEventsRecordTheirDurationAndOpenOnesMergeIntoNextSession() throws Exception {
        Robolectric.buildActivity(TrackedActivity.class).setup();
        drain();
        EventCollector collector = EventCollector.getInstance();
        collector.onPageStart("schedule");
        collector.onEventBegin(new EventEntity("watch_talk"));
        // left_open is never ended before the flush, so it is still open there.
        collector.onEventBegin(new EventEntity("left_open"));
        Thread.sleep(50);
        collector.onPageEnd("schedule");
        collector.onEventEnd("watch_talk");
        drain();
        JSONArray events = cached(app, CacheStore.getEventCacheName());
        assertEquals("page", events.getJSONObject(0).getString("type"));
        // The page ran for at least the 50 ms sleep; the assertion allows down to 40.
        assertTrue(events.getJSONObject(0).getLong("dur") >= 40);
        assertEquals("watch_talk", events.getJSONObject(1).getString("id"));
        assertTrue(events.getJSONObject(1).getLong("dur") >= 50);

        // Writes the timed events that are still open, with their time so far, into the temporary
        // cache file.
        TemplateEventManager.flushAll(app);
        assertTrue(find(toList(cached(app, "iFlyCollectorTempEventCache")), "left_open").getLong("dur") >= 50);
        // firstResume makes the resume task open a new session, which uploads the open event from
        // the temporary cache.
        CollectorConfig.firstResume = true;
        new SessionResumeTask(app).run();
        assertTrue(find(received("salog", "event"), "left_open").getLong("dur") >= 50);
        // Ends the open event, so it is not carried into later tests through the shared collector.
        collector.onEventEnd("left_open");
        drain();
    }

    @Test
    public void errorsCarryVersionAndSizesAndJsonIsKeptOrSentByPriority() throws Exception {
        // The data directory reports 1000 blocks in all, 400 free and 400 available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 400);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3L << 30 = 3221225472 bytes, i.e. 3 GiB.
        memory.totalMem = 3L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        EventCollector.getInstance().reportError("crash", "boom");
        drain();
        JSONObject error = cached(app, CacheStore.getErrorCacheName()).getJSONObject(0);
        assertEquals("boom", error.getString("msg"));
        assertEquals("1.0", error.getString("app_ver"));
        assertEquals(3L << 30, error.getJSONObject("status").getLong("ram"));
        // rom is the total, not the free space: 1000 blocks times the block size.
        assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, error.getJSONObject("status").getLong("rom"));

        // Without priority the JSON is cached in the free log file and nothing reaches the server.
        EventCollector.getInstance().postJsonData(new JSONObject("{\"n\":1}"), false);
        drain();
        assertEquals(1, cached(app, CacheStore.getFreeLogCacheName()).length());
        assertTrue(server.log.records.isEmpty());
        // With priority it is sent at once, together with the cached {"n":1}.
        EventCollector.getInstance().postJsonData(new JSONObject("{\"n\":2}"), true);
        drain();
        List<Integer> sent = new ArrayList<>();
        for (JSONObject record : server.log.records) {
            if ("freelog".equals(record.getString("product"))) {
                sent.add(record.getJSONObject("log").getInt("n"));
            }
        }
        // The two records may arrive in either order, so they are sorted before comparing.
        Collections.sort(sent);
        assertEquals("[1, 2]", sent.toString());
        // After both are sent the free log cache is empty.
        assertNull(CacheStore.readFreeLogCache(app));
    }

    @Test
    public void remoteConfigIsStoredLoadedAndDeliveredAndStatusZeroClearsIt() throws Exception {
        // The fetch at app start has already stored the remote config in preferences.
        assertEquals(60000, CacheStore.getSystemConfigPrefs(app).getLong("send_interval", 0));
        // init loads the stored config into CollectorConfig, overriding the values set in setUp.
        EventCollector.getInstance().init(app);
        drain();
        assertEquals(60000, CollectorConfig.sendInterval);
        assertEquals(30000, CollectorConfig.sessionTimeout);
        assertEquals("stub", CollectorConfig.extraParams.get("channel"));
        // 2 * 1024 * 1024 = 2097152 bytes.
        assertEquals(2 * 1024 * 1024, Config.maxCacheSize);

        final List<JSONObject> delivered = new ArrayList<>();
        EventCollector.getInstance().requestOnlineConfig(new OnlineConfigListener() {
            @Override
            public void onDataReceived(JSONObject params) {
                // The listener must be called on the main thread, not on the collector's.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                delivered.add(params);
            }
        });
        // drain() runs the fetch on the collector; idling the main looper then delivers the result
        // to the listener.
        drain();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Welcome to the conference", delivered.get(0).getString("notice"));
        assertEquals("1", CacheStore.getOnlineConfigPrefs(app).getString("show_ar_entry", null));

        // Run on the test thread; the stub's reply for "retired" (status 0 by the test's name)
        // clears every stored online parameter.
        new OnlineConfigFetcher(app, null, "retired").run();
        assertTrue(CacheStore.getOnlineConfigPrefs(app).getAll().isEmpty());
    }

    @Test
    public void framesAreReportedAndNativeCrashCollectorLoadsItsLibrary() throws Exception {
        Robolectric.buildActivity(TrackedActivity.class).setup();
        drain();
        // Frames wait for the clock instead of advancing it: ten frames a second.
        ShadowChoreographer.setPaused(true);
        Duration frame = Duration.ofMillis(100);
        // With each frame 100 ms apart the expected rate is 10 frames a second.
        ShadowChoreographer.setFrameDelay(frame);
        FrameMonitor.start();
        // Advances the main looper in 100 ms steps through 61 s of looper time, 611 steps in all.
        for (long shown = 0; shown <= 61 * 1000; shown += frame.toMillis()) {
            shadowOf(Looper.getMainLooper()).idleFor(frame);
        }
        drain();
        JSONObject frames = find(toList(cached(app, CacheStore.getEventCacheName())), "frame_stats");
        assertEquals(10, frames.getJSONObject("udmap").getInt("fps"));

        // The native crash collector reports that it initialised.
        assertTrue(NaitveCrashCollect.init(app, null, "appid", "channel", 0));
        // Loading a library that does not exist returns false.
        assertFalse(Linker.loadLibrary(app, "no_such_library"));
    }

    /**
     * Puts the array's objects into a list, so find() can search them.
     */
    static List<JSONObject> toList(JSONArray array) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }
}
