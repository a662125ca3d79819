/*
 * Walks the AR entry path under Robolectric. The black transition screen waits 400 ms of
 * main-looper time, starts LoaderPreloadIDActivity and finishes. That activity is then set up,
 * granted the camera, checked for its copied package file, logo and queued load, and torn down
 * under a watchdog. A second test calls PermissionUtil.onRequestPermissionsResult directly on a
 * small activity whose annotated methods record which one ran, to show how the request code, the
 * result array and the rationale flag pick the method.
 */
package cn.velnelix.sightp.garretix30.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.iflytek.aisched.R;
import com.iflytek.aisched.ui.TransActivity;
import com.iflytek.aisched.ui.view.HexagonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

import cn.garretix.PlayerView;
import cn.velnelix.occlient.LoaderLocalEZP;
import cn.velnelix.occlient.OCUtil;
import cn.velnelix.sightp.garretix30.permission.PermissionDenied;
import cn.velnelix.sightp.garretix30.permission.PermissionPermanentDenied;
import cn.velnelix.sightp.garretix30.permission.PermissionSucceed;
import unnamed.PermissionUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoaderPreloadIDActivityTest {

    @Test
    public void transActivityOpensArScreenWhichLoadsEnvironmentAndLeavesCleanly() throws Exception {
        // Created but not yet shown: showing it draws frames, which move the clock on.
        TransActivity trans = Robolectric.buildActivity(TransActivity.class).create().get();
        // The first child of the content frame is the full-screen view whose background must be
        // plain black.
        View black = ((ViewGroup) trans.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Color.BLACK, ((ColorDrawable) black.getBackground()).getColor());
        // Stepping 399 ms and then 1 ms pins the delay: nothing has started at 399 ms, and the
        // next activity has started at exactly 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
        // peek leaves the intent in place, so the get call below still receives the start once it
        // happens.
        assertNull(shadowOf(trans).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent next = shadowOf(trans).getNextStartedActivity();
        assertEquals(LoaderPreloadIDActivity.class.getName(), next.getComponent().getClassName());
        // The transition screen finishes itself once it hands over, so Back does not return to it.
        assertTrue(trans.isFinishing());

        // setup runs create through resume with the intent the transition screen built, so the
        // activity starts as it would when launched from there.
        ActivityController<LoaderPreloadIDActivity> controller =
                Robolectric.buildActivity(LoaderPreloadIDActivity.class, next).setup();
        LoaderPreloadIDActivity ar = controller.get();
        // Every View-typed field declared on the activity must be bound by the end of setup; the
        // field name is the failure message, so an unbound view reports itself.
        for (Field field : LoaderPreloadIDActivity.class.getDeclaredFields()) {
            if (View.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                assertNotNull(field.getName(), field.get(ar));
            }
        }
        ViewGroup player = ar.findViewById(R.id.layout_player);
        // The player container's first child is the PlayerView whose pending-work queue is
        // inspected below.
        PlayerView playerView = (PlayerView) player.getChildAt(0);
        assertTrue(((ViewGroup) ar.rl_rb_code).getChildAt(1) instanceof HexagonView);

        // Setup should have asked for exactly one permission, the camera, and nothing else in that
        // request.
        ShadowActivity.PermissionsRequest request = shadowOf(ar).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // The grant is made in the shadow first so the permission state matches the grant result
        // handed to the callback on the next line.
        shadowOf(ar.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ar.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        File ezp = new File(OCUtil.getInstent().getStorageDirectory(), OCUtil.getInstent().EZP_NAME);
        try (InputStream in = ar.getAssets().open(OCUtil.getInstent().EZP_NAME)) {
            // The buffer is sized from the copied file, so the asset must yield that many bytes in
            // one read and match the copy byte for byte.
            byte[] expected = new byte[(int) ezp.length()];
            assertEquals(expected.length, in.read(expected));
            assertArrayEquals(expected, Files.readAllBytes(ezp.toPath()));
        }
        // The logo must exist as a regular file under the targets path, not as a directory.
        assertTrue(new File(LoaderLocalEZP.getInstent().getArTagetsFilePath(), "local_logo.png").isFile());
        // loadPackage waits in the view's queue for the first frame, which only a GL surface draws.
        Field queue = PlayerView.class.getDeclaredField("queue");
        queue.setAccessible(true);
        // Exactly one task is waiting: the package load posted after the grant, which stays queued
        // because no GL surface draws a frame here.
        assertEquals(1, ((Collection<?>) queue.get(playerView)).size());

        // Leaving detaches the view, whose dispose waits for the GL thread: a watchdog ends a hang.
        final Thread main = Thread.currentThread();
        // A one-element array lets the lambda set a flag that the test thread reads afterwards.
        final boolean[] hung = {false};
        Thread watchdog = new Thread(() -> {
            try {
                // Ten seconds bounds the teardown; past it the flag is set and the test thread is
                // interrupted so a blocked wait can throw instead of hanging the run.
                Thread.sleep(10000);
                hung[0] = true;
                main.interrupt();
            } catch (InterruptedException ignored) {
            }
        });
        watchdog.start();
        controller.pause().stop().destroy();
        // Interrupting the sleeping watchdog ends it quietly through the empty catch, so a
        // teardown that returned in time never sets the flag.
        watchdog.interrupt();
        assertFalse(hung[0]);
        assertFalse(playerView.isAttachedToWindow());
        // After destroy the activity has dropped its loading text view.
        assertNull(ar.mTvLoading);
    }

    /** Records which annotated method PermissionUtil ran. */
    public static class Recorder extends Activity {
        /**
         * Null until a callback runs; each annotated method writes its own word here.
         */
        String ran;

        /**
         * The first three methods share request code 7, one per outcome, so only the outcome can
         * decide which of them runs.
         */
        @PermissionSucceed(requestCode = 7)
        void granted() {
            ran = "granted";
        }

        @PermissionDenied(requestCode = 7)
        void denied() {
            ran = "denied";
        }

        @PermissionPermanentDenied(requestCode = 7)
        void permanent() {
            ran = "permanent";
        }

        /**
         * Request code 8 keeps this method apart from the code 7 set, and since it is private,
         * reaching it shows that non-public annotated methods are invoked too.
         */
        @PermissionSucceed(requestCode = 8)
        private void other() {
            ran = "other";
        }
    }

    @Test
    public void permissionResultRunsTheMethodForItsOutcomeAndRequestCode() {
        Recorder recorder = Robolectric.buildActivity(Recorder.class).setup().get();
        String camera = Manifest.permission.CAMERA;
        // The camera is really denied in this fresh activity, yet the calls below still run the
        // success methods, so the outcome comes from the result array passed in.
        assertEquals(PackageManager.PERMISSION_DENIED, PermissionUtil.checkPermission(recorder, camera));

        String[] both = {camera, Manifest.permission.RECORD_AUDIO};
        // All results granted with code 7 runs the code 7 success method.
        PermissionUtil.onRequestPermissionsResult(recorder, 7, both,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", recorder.ran);
        // The same arrays with code 8 reach only the code 8 method.
        PermissionUtil.onRequestPermissionsResult(recorder, 8, both,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("other", recorder.ran);

        // With rationale on for the camera, a denied camera result counts as an ordinary denial
        // even though the second permission was granted.
        shadowOf(recorder.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        PermissionUtil.onRequestPermissionsResult(recorder, 7, both,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("denied", recorder.ran);
        // Clearing ran first makes the next assertion reflect this call alone, not the one before
        // it.
        recorder.ran = null;
        // Empty permission and result arrays with code 7 still end in the denied method.
        PermissionUtil.onRequestPermissionsResult(recorder, 7, new String[0], new int[0]);
        assertEquals("denied", recorder.ran);

        // With rationale turned off, the same denied result is treated as permanent.
        shadowOf(recorder.getPackageManager()).setShouldShowRequestPermissionRationale(camera, false);
        PermissionUtil.onRequestPermissionsResult(recorder, 7, both,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("permanent", recorder.ran);
    }
}
