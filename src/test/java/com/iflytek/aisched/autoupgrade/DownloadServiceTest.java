/*
 * Exercises the download service by delivering intents through startCommand and watching the
 * broadcasts it sends back, which tests take in arrival order through await. setUp clears the
 * DownloadTaskManager and UpdateManager singletons and the FileProvider root cache so no state
 * crosses tests, starts the stub server with an added /slow/ handler, and registers one receiver
 * that records every event action into events. Tests read the task database through store() and
 * count notifications through the shadow notification manager. tearDown opens release before
 * stopping the server, so no held response is still writing.
 */
package com.iflytek.aisched.autoupgrade;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.Settings;
import stubserver.StubServer;
import stubserver.UpdateStub;
import unnamed.DownloadTask;
import unnamed.DownloadTaskManager;
import unnamed.EventReporter;
import unnamed.TaskStore;
import unnamed.UpdateInfo;
import unnamed.UpdateManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * IFlytekDownloadService driven by its intents against the stub update
 * server, then the rules they rest on. Paths under /slow/ serve the same file but hold it after
 * 1024 bytes until {@link #release} opens, so a download can be caught running.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * The file the stub update server serves; its bytes, read once in setUp, are what every
     * completed download must equal.
     */
    private static final String APK = "aisched-1.1.apk";

    /**
     * Filled by the receiver and drained by await; both run on the test thread when the main
     * looper is idled, so a plain list is enough.
     */
    private final List<Intent> events = new ArrayList<>();
    /**
     * Synchronized because the server's handler threads append to it while the test thread reads
     * it.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * A single count, so one countDown lets every held response continue at once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private StubServer server;
    private Application app;
    private ServiceController<IFlytekDownloadService> service;
    /**
     * Raised before each send, so every command carries its own start id.
     */
    private int startId;
    private File dir;
    private byte[] apk;

    @Before
    public void setUp() throws Exception {
        // Clearing each singleton's instance field makes the next getInstance build it against
        // this test's application and store.
        for (Class<?> type : Arrays.asList(DownloadTaskManager.class, UpdateManager.class)) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field roots = FileProvider.class.getDeclaredField("sCache"); // kept from an earlier test's files dir
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        server = new StubServer().start();
        Settings.pointAt(server);
        // Each request under /slow/ logs its Range header; String.valueOf turns a missing header
        // into the text "null", which the range assertions compare against.
        server.http().createContext("/slow/", ex -> {
            ranges.add(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
            // Passing null keeps the request stream and swaps only the response stream, so
            // serveFile writes through the holding wrapper.
            ex.setStreams(null, new HeldStream(ex.getResponseBody()));
            server.update.serveFile(ex);
        });
        apk = Files.readAllBytes(StubServer.data("update").resolve(APK));
        app = RuntimeEnvironment.getApplication();
        dir = app.getFilesDir();
        // Registers free space for the root, so the space check passes unless a test registers the
        // files directory with none.
        ShadowStatFs.registerStats("/", 1000, 1000, 1000);
        IntentFilter filter = new IntentFilter();
        for (String event : new String[]{"running", "waiting", "started", "finished", "failed", "paused",
                "removed", "action_failed"}) {
            filter.addAction(EventReporter.ACTION_PREFIX + event);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter);
        // Only created: each send later delivers one startCommand, as the system would.
        service = Robolectric.buildService(IFlytekDownloadService.class).create();
    }

    @After
    public void tearDown() {
        // Opening the latch first lets held writes end at once instead of waiting their full 20
        // seconds.
        release.countDown();
        server.stop();
        ShadowStatFs.reset();
    }

    @Test
    public void updateDownloadIsStoredReportedNotifiedCheckedAndHandedToTheInstaller() throws Exception {
        UpdateInfo info = new UpdateInfo();
        info.setParams(new JSONObject().put("url", url("/update/files/" + APK)).put("title", "v1.1")
                .put("md5", UpdateStub.md5Hex(apk)).toString());
        // Robolectric records the service start instead of running it, so the test takes the
        // recorded intent and delivers it itself.
        UpdateManager.getInstance(app).download(info);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(1, start.getIntExtra("com.iflytek.download.action", 0));
        send(start);
        // The store gives the new task a positive id, which is also carried by the started event.
        long id = await("running").getLongExtra("id", -1);
        assertTrue(id > 0);
        assertEquals(id, await("started").getLongExtra("id", -1));
        Intent finished = await("finished");
        assertArrayEquals(apk, Files.readAllBytes(new File(finished.getStringExtra("file_path")).toPath()));
        // A finished task is removed from the store once its file is complete.
        assertNull(store().getTask(id));
        // The notification is posted under the task id narrowed to an int.
        Notification done = notifications().getNotification((int) id);
        assertEquals(app.getString(com.iflytek.aisched.R.string.download_finished),
                done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // With its only task done, the service stops itself.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void wrongMd5FailsWith20309AndDeletesTheFile() throws Exception {
        // The md5 here does not match the served file, so the check after the download must fail.
        send(add(url("/update/files/" + APK), "bad.apk").putExtra("md5", "0123456789abcdef0123456789abcdef"));
        assertEquals(20309, await("failed").getIntExtra("error_code", 0));
        assertFalse(new File(dir, "bad.apk").exists());
        // The failed task is gone from the store along with its file, so adding the same URL again
        // would not collide.
        assertNull(store().getTaskByUrl(url("/update/files/" + APK)));
    }

    @Test
    public void pauseKeepsThePartialFileResumeContinuesWithRangeRestartStartsOver() throws Exception {
        File file = new File(dir, "p.apk");
        send(add(url("/slow/" + APK), "p.apk"));
        long id = await("running").getLongExtra("id", -1);
        // Waits until the held stream has let through exactly its first 1024 bytes, so the pause
        // lands mid-download.
        waitFor(() -> file.length() == 1024);
        // Action 5 pauses; the event and the stored task both report status 4.
        send(action(5, id));
        assertEquals(4, await("paused").getIntExtra("status", 0));
        // Opened only after the pause, so the resumed and restarted requests below are not held.
        release.countDown();
        DownloadTask paused = store().getTask(id);
        assertEquals(4, paused.getStatus());
        // The ETag is kept so that a resume can send a ranged request from the 1024 bytes already
        // on disk.
        assertNotNull(paused.getETag());
        assertEquals(1024, file.length());

        // Action 2 resumes: the second request asks for bytes=1024- and the file is completed from
        // where it stopped.
        send(action(2, id));
        await("finished");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList("null", "bytes=1024-"), ranges);

        // Action 4 restarts: the third request has no Range and the whole file is rewritten.
        send(action(4, id));
        await("finished");
        assertEquals("null", ranges.get(2));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void visibilityShowsOrCancelsNotificationsAndDeleteRemovesTaskAndFile() throws Exception {
        File file = new File(dir, "v.apk");
        // The /slow/ download stays held at 1024 bytes, so the task keeps running and keeps its
        // notification through every visibility change.
        send(add(url("/slow/" + APK), "v.apk"));
        long id = await("running").getLongExtra("id", -1);
        waitFor(() -> notifications().size() == 1);
        // Action 7 with a task id shows or hides that task's notification.
        send(action(7, id).putExtra("visibility", false));
        waitFor(() -> notifications().size() == 0);
        send(action(7, id).putExtra("visibility", true));
        waitFor(() -> notifications().size() == 1);
        // Action 9 with id -1 changes visibility for all tasks.
        send(action(9, -1).putExtra("visibility", false));
        waitFor(() -> notifications().size() == 0);
        send(action(9, -1).putExtra("visibility", true));
        waitFor(() -> notifications().size() == 1);

        // Action 6 removes the task, deletes its partial file and cancels its notification.
        send(action(6, id));
        assertEquals(id, await("removed").getLongExtra("id", -1));
        assertNull(store().getTask(id));
        assertFalse(file.exists());
        assertEquals(0, notifications().size());
    }

    @Test
    public void recoverRestartsUnfinishedVisibleRangedTasksAndStopUnfinishedMarksThemPaused() throws Exception {
        TaskStore store = store();
        // Each task gets its own URL path, so the four are distinct in the store; all but the last
        // start with status 4, while the last holds 3, the status the finished task reports below.
        long visible = store.insertTask(task("/update/files/" + APK, "r1.apk", true, true, 4));
        long hidden = store.insertTask(task("/update/files/h/" + APK, "r2.apk", true, false, 4));
        long plain = store.insertTask(task("/update/files/p/" + APK, "r3.apk", false, true, 4));
        long done = store.insertTask(task("/update/files/d/" + APK, "r4.apk", true, true, 3));
        File plainFile = new File(dir, "r3.apk");
        Files.write(plainFile.toPath(), new byte[10]);

        // Action 3 recovers: only the visible, ranged task is run again and finishes; the task
        // without range is deleted with its file, and the hidden one is left at 4.
        send(action(3, -1));
        assertEquals(visible, await("finished").getLongExtra("id", -1));
        assertNull(store.getTask(plain));
        assertFalse(plainFile.exists());
        assertEquals(4, store.getTask(hidden).getStatus());

        DownloadTask running = store.getTask(hidden);
        // Marking the hidden task as status 1 makes it the one unfinished task for the stop action
        // to act on.
        running.setStatus(1);
        store.updateTask(running);
        // Action 21 sets unfinished tasks back to 4 and leaves finished tasks at 3.
        send(action(21, -1));
        waitFor(() -> store.getTask(hidden).getStatus() == 4);
        assertEquals(3, store.getTask(done).getStatus());
        assertEquals(3, store.getTask(visible).getStatus());
    }

    @Test
    public void secondAddFailsAndTasksBeyondTheLimitsWaitThenStart() throws Exception {
        send(add(url("/slow/a/" + APK), "a.apk"));
        long a = await("running").getLongExtra("id", -1);
        // A second add of a URL already being downloaded fails with 20104 and reports the id of
        // the task that has it.
        send(add(url("/slow/a/" + APK), "a.apk"));
        Intent again = await("failed");
        assertEquals(a, again.getLongExtra("id", -1));
        assertEquals(20104, again.getIntExtra("error_code", 0));
        // Resuming a task that is already running fails with 20302.
        send(action(2, a));
        assertEquals(20302, await("action_failed").getIntExtra("error_code", 0));

        send(add(url("/slow/b/" + APK), "b.apk"));
        await("running");
        // With a and b both held on /slow/, a third ordinary task has to wait.
        send(add(url("/slow/c/" + APK), "c.apk"));
        long c = await("waiting").getLongExtra("id", -1);
        // Resuming a waiting task fails with 20307.
        send(action(2, c));
        assertEquals(20307, await("action_failed").getIntExtra("error_code", 0));
        // A type 1 task runs at once despite a and b, while the type 2 task after it waits.
        send(add(url("/slow/d/" + APK), "d.apk").putExtra("type", 1));
        await("running");
        send(add(url("/slow/e/" + APK), "e.apk").putExtra("type", 2));
        long e = await("waiting").getLongExtra("id", -1);

        // Opening the latch lets the held downloads finish, which frees room for the two waiting
        // tasks, in either order.
        release.countDown();
        List<Long> later = Arrays.asList(await("running").getLongExtra("id", -1),
                await("running").getLongExtra("id", -1));
        assertTrue(later.contains(c) && later.contains(e));
        for (int i = 0; i < 5; i++) {
            await("finished");
        }
        for (String name : new String[]{"a", "b", "c", "d", "e"}) {
            assertArrayEquals(apk, Files.readAllBytes(new File(dir, name + ".apk").toPath()));
        }
    }

    @Test
    public void badRequestsFailWithTheirCodes() throws Exception {
        // Empty URL 20101, non-HTTP scheme 20102, target in a directory that does not exist 20103,
        // and, after the files directory is registered with zero free blocks, 20105.
        assertEquals(20101, failedCode(add("", "x.apk")));
        assertEquals(20102, failedCode(add("ftp://127.0.0.1/" + APK, "x.apk")));
        assertEquals(20103, failedCode(add(url("/update/files/" + APK), "missing/x.apk")));
        ShadowStatFs.registerStats(dir, 0, 0, 0);
        assertEquals(20105, failedCode(add(url("/update/files/" + APK), "x.apk")));
        // None of the rejected adds leaves a task behind.
        assertTrue(store().getAllTasks().isEmpty());
        // Acting on an id that was never stored fails with 20304.
        send(action(2, 999));
        assertEquals(20304, await("action_failed").getIntExtra("error_code", 0));
    }

    @Test
    public void aFailedRangedTaskCountsItsRetriesAndOneWithoutRangeIsRemoved() throws Exception {
        // The path does not exist on the server, so the download fails with 20202; retry_cnt 1 is
        // sent with the add.
        send(add(url("/update/files/missing.apk"), "m.apk").putExtra("retry_cnt", 1));
        Intent failed = await("failed");
        assertEquals(20202, failed.getIntExtra("error_code", 0));
        long id = failed.getLongExtra("id", -1);
        // The stored retry count reads 0 after the first failure and 2 after a resumed run fails
        // again.
        assertEquals(0, store().getTask(id).getRetryCount());
        send(action(2, id));
        await("failed");
        assertEquals(2, store().getTask(id).getRetryCount());

        // With range off, a failed task is not kept for later and disappears from the store.
        send(add(url("/update/files/gone.apk"), "g.apk").putExtra("range", false));
        await("failed");
        assertNull(store().getTaskByUrl(url("/update/files/gone.apk")));
    }

    private int failedCode(Intent add) throws Exception {
        send(add);
        return await("failed").getIntExtra("error_code", 0);
    }

    private String url(String path) {
        return server.baseUrl() + path;
    }

    private Intent add(String url, String file) {
        // Action 1 adds a download: the target is a path under the files directory, the title is
        // the file name, and delete_db is false.
        return action(1, -1).putExtra("url", url).putExtra("file_path", new File(dir, file).getPath())
                .putExtra("title", file).putExtra("delete_db", false);
    }

    private Intent action(int action, long id) {
        // Id -1 is used for actions that name no single task.
        return new Intent(app, IFlytekDownloadService.class)
                .putExtra("com.iflytek.download.action", action).putExtra("id", id);
    }

    private DownloadTask task(String path, String file, boolean range, boolean visible, int status) {
        DownloadTask task = new DownloadTask();
        task.setUrl(url(path));
        task.setTargetPath(new File(dir, file).getPath());
        // The file path starts equal to the target path, and the retry count is set to 3 for every
        // inserted task.
        task.setFilePath(task.getTargetPath());
        task.setRange(range);
        task.setVisibility(visible);
        task.setRetryCount(3);
        task.setStatus(status);
        return task;
    }

    private void send(Intent intent) {
        // Each call uses a new start id, so the service's stop-self check sees the latest command.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private TaskStore store() {
        // Goes through the singleton reset in setUp, so it reads this test's store.
        return DownloadTaskManager.getInstance().getTaskStore();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The first event of that name not yet taken, waiting up to ten seconds for it. */
    private Intent await(String event) throws InterruptedException {
        // A one-element array lets the polling lambda hand back the intent it found.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent intent : events) {
                if (intent.getAction().equals(EventReporter.ACTION_PREFIX + event)) {
                    // Removing the match lets a second await for the same name return the next
                    // event of that name, as the two running awaits in the limits test need;
                    // returning right after the remove keeps the loop from touching the list
                    // again.
                    events.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The ten seconds count wall time, since background download threads run on the real
        // clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs 20 ms of main-looper work, which delivers pending broadcasts, and
            // then sleeps 20 ms so other threads can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Passes the first 1024 bytes of a response, then holds the rest until release opens. */
    private class HeldStream extends FilterOutputStream {
        /**
         * Bytes passed through so far on this response.
         */
        private int written;

        HeldStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Lets through only what fits below 1024: with 1000 written and a 100-byte write, 24
            // go out now and 76 after release; once 1024 is reached, every write goes straight to
            // the wait.
            int now = Math.min(len, Math.max(0, 1024 - written));
            out.write(b, off, now);
            written += now;
            if (now < len) {
                // Flushing sends the first part to the client before the wait, so the file on disk
                // can reach exactly 1024 bytes.
                out.flush();
                try {
                    // The wait is bounded, so a test that never opens the latch still lets the
                    // response end.
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // An interrupt becomes an IOException, the type the write signature allows.
                    throw new IOException(e);
                }
                out.write(b, off + now, len - now);
                written += len - now;
            }
        }
    }
}
