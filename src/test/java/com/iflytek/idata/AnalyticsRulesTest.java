/*
 * Checks the rules the collector's jobs rest on, one at a time: when cached events are sent
 * (interval or cache size), when a resume starts a new session, when the periodic tick saves the
 * session duration, how parameter strings are parsed, and how nested page ends are matched. Most
 * checks call CacheStore, SessionResumeTask or JsonConverter directly on the test thread; only the
 * tick and the page checks go through the collector's handler and need drain(). It reuses drain()
 * and cached() from AnalyticsJobsTest and starts its own stub server once for the class. setUp
 * resets the static limits and fixes the session id to "session" and firstResume to false, so the
 * outcomes depend only on the values each test sets.
 */
package com.iflytek.idata;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;

import com.iflytek.collector.common.config.Config;
import com.iflytek.idata.config.CollectorConfig;
import com.iflytek.idata.config.DataKeys;
import com.iflytek.idata.entity.EventEntity;
import com.iflytek.idata.remoteconfig.SessionResumeTask;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

import static com.iflytek.idata.AnalyticsJobsTest.cached;
import static com.iflytek.idata.AnalyticsJobsTest.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the analytics jobs rest on: when to send, when a session ends, params, page stack. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsRulesTest {
    static StubServer server;
    Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start();
        // Points the log and config URLs at this class's stub once.
        Config.logUrl = server.log.logUrl();
        CollectorConfig.logConfigUrl = server.log.configUrl();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        drain();
        // Restores the log URL before each test, since a test may redirect it.
        Config.logUrl = server.log.logUrl();
        CollectorConfig.sendInterval = -1;
        CollectorConfig.sessionTimeout = 30 * 1000L;
        CollectorConfig.maxEventSize = 20 * 1024L;
        // With firstResume off, a resume decides on the gap alone.
        CollectorConfig.firstResume = false;
        CollectorConfig.sessionId = "session";
        server.log.records.clear();
    }

    private int addEventAndCountCached(String id) throws Exception {
        // addEvent runs on the test thread, so the count read right after already reflects any
        // send it made.
        CacheStore.addEvent(app, new EventEntity(id));
        return cached(app, CacheStore.getEventCacheName()).length();
    }

    @Test
    public void shouldSendOnIntervalOrCacheSize() throws Exception {
        // No send interval and a small cache: events stay.
        assertEquals(1, addEventAndCountCached("a"));
        assertEquals(2, addEventAndCountCached("b"));

        // An interval that has not passed since the last send keeps them too.
        CollectorConfig.sendInterval = 60 * 1000L;
        // A last send time of now means the 60 s interval has not passed.
        CacheStore.getStatePrefs(app).edit().putLong("last_send_time", System.currentTimeMillis()).commit();
        assertEquals(3, addEventAndCountCached("c"));

        // One that has passed sends them all.
        CacheStore.getStatePrefs(app).edit().putLong("last_send_time", System.currentTimeMillis() - 61 * 1000L).commit();
        // A last send 61 s ago is past the 60 s interval, so a, b, c and d go out in one record
        // and the cache is emptied.
        assertEquals(0, addEventAndCountCached("d"));
        assertEquals(1, server.log.records.size());

        // A cache that reaches maxEventSize bytes is sent whatever the interval.
        assertEquals(1, addEventAndCountCached("e"));
        // A threshold one byte above the file's current length; adding f makes the file longer
        // than that, e.g. 100 bytes gives a threshold of 101, so it is sent.
        CollectorConfig.maxEventSize = CacheStore.fileLength(app, CacheStore.getEventCacheName()) + 1;
        assertEquals(0, addEventAndCountCached("f"));
        assertEquals(2, server.log.records.size());
    }

    private String resumeAfterGap(long gapMillis) {
        // Stores a previous session "old" that ended gapMillis ago, runs the resume task on the
        // test thread and returns the session id it leaves.
        SharedPreferences prefs = CacheStore.getStatePrefs(app);
        prefs.edit().putString(DataKeys.SESSION_ID, "old").putLong(DataKeys.END_MILLIS,
                System.currentTimeMillis() - gapMillis).commit();
        new SessionResumeTask(app).run();
        return CollectorConfig.sessionId;
    }

    @Test
    public void sessionEndsOnlyAfterTheTimeout() throws Exception {
        // With the 30 s timeout, a 29 s gap keeps "old" and a 31 s gap replaces it.
        assertEquals("old", resumeAfterGap(CollectorConfig.sessionTimeout - 1000));
        assertNotEquals("old", resumeAfterGap(CollectorConfig.sessionTimeout + 1000));

        // The first resume of a process opens a new session whatever the gap, once.
        CollectorConfig.firstResume = true;
        assertNotEquals("old", resumeAfterGap(0));
        // The first call has cleared firstResume, so the second, also with no gap, keeps "old".
        assertEquals("old", resumeAfterGap(0));
    }

    @Test
    public void periodicTickSavesTheDurationOfAnOpenSessionOnly() throws Exception {
        SharedPreferences prefs = CacheStore.getStatePrefs(app);
        // The process first resumed 5 s ago.
        CollectorConfig.firstResumeTime = System.currentTimeMillis() - 5000;
        Handler handler = ReflectionHelpers.getField(EventCollector.getInstance(), "handler");
        // START_MILLIS -1 marks no open session, so the tick leaves the stored duration at 7.
        prefs.edit().putLong(DataKeys.START_MILLIS, -1).putLong(DataKeys.DURATION, 7).commit();
        handler.sendEmptyMessage(EventCollector.PeriodicHandler.MSG_PERIOD_TICK);
        drain();
        assertEquals(7, prefs.getLong(DataKeys.DURATION, 0));

        // With the session started at firstResumeTime the tick saves at least the 5000 ms since
        // then.
        prefs.edit().putLong(DataKeys.START_MILLIS, CollectorConfig.firstResumeTime).commit();
        handler.sendEmptyMessage(EventCollector.PeriodicHandler.MSG_PERIOD_TICK);
        drain();
        // Drops any tick still queued, so later drains do not run it.
        handler.removeMessages(EventCollector.PeriodicHandler.MSG_PERIOD_TICK);
        assertTrue(prefs.getLong(DataKeys.DURATION, 0) >= 5000);
    }

    @Test
    public void parseParamsSkipsPartsWithoutKeyAndKeepsLastValue() {
        Map<String, String> expected = new HashMap<>();
        expected.put("a", "2");
        expected.put("b", "");
        expected.put("c", "x=y");
        // "a=1" is overwritten by "a=2"; "b=" keeps an empty value; "=z" has no key and "plain"
        // has no '=', so both are skipped; "c=x=y" splits at the first '=' into c and "x=y".
        assertEquals(expected, JsonConverter.parseParams("a=1,b=,=z,plain,c=x=y,a=2"));
        assertNull(JsonConverter.parseParams(null));
    }

    @Test
    public void pageEndRecordsOnlyTheInnermostOpenPage() throws Exception {
        EventCollector collector = EventCollector.getInstance();
        collector.onPageStart("outer");
        collector.onPageStart("inner");
        // Ending "outer" while "inner" is on top records nothing and leaves both pages on the
        // stack.
        collector.onPageEnd("outer");
        drain();
        assertEquals(0, cached(app, CacheStore.getEventCacheName()).length());
        assertEquals(2, collector.pageStack.size());

        // Ending them innermost first records inner, then outer, and empties the stack.
        collector.onPageEnd("inner");
        collector.onPageEnd("outer");
        drain();
        assertEquals("inner", cached(app, CacheStore.getEventCacheName()).getJSONObject(0).getString("id"));
        assertEquals("outer", cached(app, CacheStore.getEventCacheName()).getJSONObject(1).getString("id"));
        assertTrue(collector.pageStack.isEmpty());
    }
}
