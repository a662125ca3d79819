/*
 * Tests the update check run at launch, which is expected to open the update dialog only when the
 * stub server offers a newer version, and the dialog's confirm flow, which checks network type,
 * storage permission and install permission before it starts the download service. device() sets
 * each condition through shadows, and dialog() builds the dialog from a hand-made intent, so the
 * confirm tests do not depend on the server's data. The UpdateManager singleton is cleared before
 * each test so every launch runs a fresh check.
 */
package com.iflytek.aisched.autoupgrade;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.iflytek.aisched.MainActivity;
import com.iflytek.aisched.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import stubserver.Settings;
import stubserver.StubServer;
import unnamed.UpdateManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check at launch and the update dialog's confirm paths. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    /**
     * Joined to the stub server's base URL, this is the URL the started download must carry.
     */
    private static final String URL_PATH = "/update/files/aisched-1.1.apk";

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Clearing the singleton makes each launch create a new UpdateManager against this test's
        // server settings.
        Field instance = UpdateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new StubServer().start();
        Settings.pointAt(server);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newerVersionAtLaunchOpensDialogWithTitleAndNotesAndCancelCloses() throws Exception {
        Intent shown = launchAndWatchForDialog(5000);
        assertNotNull(shown);
        // The expected title and notes come from the same update.json the stub server serves.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(StubServer.data("update")
                .resolve("update.json")), StandardCharsets.UTF_8));
        IFlytekUpdateDialog dialog = Robolectric.buildActivity(IFlytekUpdateDialog.class, shown).setup().get();
        assertEquals(data.getString("title"), text(dialog, R.id.iflytek_update_title));
        assertEquals(data.getString("notes"), text(dialog, R.id.iflytek_update_content));
        // Long notes measured without a height bound still stop at the notes box's limit.
        TextView notes = dialog.findViewById(R.id.iflytek_update_content);
        // 300 copies of "notes\n", far taller than the screen.
        notes.setText(new String(new char[300]).replace("\0", "notes\n"));
        // The box is the notes view's grandparent; measured at an exact 600 width with no height
        // limit, it must still come out shorter than the display.
        View box = (View) notes.getParent().getParent();
        box.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue(box.getMeasuredHeight() < app.getResources().getDisplayMetrics().heightPixels);
        View cancel = dialog.findViewById(R.id.ifltek_cancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void noNewerVersionOpensNothing() throws Exception {
        // A version code of 1 is not newer than the installed app, so no dialog should open within
        // 1.5 seconds.
        server.update.versionCode = 1;
        assertNull(launchAndWatchForDialog(1500));
    }

    @Test
    public void forcedUpdateHidesCancel() throws Exception {
        // isForce "1" marks a forced update, so the cancel button is removed from the layout.
        IFlytekUpdateDialog dialog = dialog("1");
        assertEquals(View.GONE, dialog.findViewById(R.id.ifltek_cancel).getVisibility());
    }

    @Test
    public void confirmOnWifiWithPermissionsDownloadsAtOnce() throws Exception {
        device(ConnectivityManager.TYPE_WIFI, true, true);
        IFlytekUpdateDialog dialog = dialog("0");
        dialog.findViewById(R.id.ifltek_sure).performClick();
        Intent download = startedDownload();
        assertNotNull(download);
        // Action 1 is the add action, carrying the url and md5 taken from the dialog's params.
        assertEquals(1, download.getIntExtra("com.iflytek.download.action", 0));
        assertEquals(server.baseUrl() + URL_PATH, download.getStringExtra("url"));
        assertEquals("0123456789abcdef0123456789abcdef", download.getStringExtra("md5"));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void withoutWifiTheSizeWarningComesFirstAndTheSecondTapDownloads() throws Exception {
        device(ConnectivityManager.TYPE_MOBILE, true, true);
        IFlytekUpdateDialog dialog = dialog("0");
        View sure = dialog.findViewById(R.id.ifltek_sure);
        sure.performClick();
        assertNull(startedDownload());
        // On mobile data the first tap only replaces the text with a warning; the pkgSize of
        // 5242880 bytes, or 5 × 1024 × 1024, shows as 5.00MB.
        assertEquals(dialog.getString(R.string.tips), text(dialog, R.id.iflytek_update_title));
        assertTrue(text(dialog, R.id.iflytek_update_content).contains("5.00MB"));
        sure.performClick();
        assertNotNull(startedDownload());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void deniedStoragePermissionToastsAndDoesNotDownload() throws Exception {
        device(ConnectivityManager.TYPE_WIFI, false, true);
        IFlytekUpdateDialog dialog = dialog("0");
        dialog.findViewById(R.id.ifltek_sure).performClick();
        // The dialog requests storage with request code 1, and the denied result is fed back under
        // that code.
        ShadowActivity.PermissionsRequest request = shadowOf(dialog).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        dialog.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The denial toast text must match exactly.
        assertEquals("权限被禁止，无法下载文件！", ShadowToast.getTextOfLatestToast());
        assertNull(startedDownload());
    }

    @Test
    public void withoutInstallPermissionUnknownSourcesOpensAndReturningWithTheGrantDownloads() throws Exception {
        device(ConnectivityManager.TYPE_WIFI, true, false);
        IFlytekUpdateDialog dialog = dialog("0");
        dialog.findViewById(R.id.ifltek_sure).performClick();
        // Without the install grant, the dialog opens the unknown-sources settings screen for a
        // result instead of downloading.
        ShadowActivity.IntentForResult settings = shadowOf(dialog).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertNull(startedDownload());
        // The settings screen gives no result; the grant is what counts.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // RESULT_CANCELED still leads to the download, since only the grant set above is checked.
        shadowOf(dialog).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(startedDownload());
    }

    /** Starts the app as the launcher does; the update dialog it opens within the time, or null. */
    private Intent launchAndWatchForDialog(long millis) throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each round runs 100 ms of main-looper time and then sleeps 50 ms, giving the check's
            // network reply time to arrive on its own thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next;
            // Drains every started activity, skipping those that are not the update dialog, so
            // other starts do not hide it.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (IFlytekUpdateDialog.class.getName().equals(next.getComponent().getClassName())) {
                    return next;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    private IFlytekUpdateDialog dialog(String isForce) throws Exception {
        // The same params are used by every confirm test; only isForce changes between them.
        String params = new JSONObject().put("title", "v1.1").put("isForce", isForce)
                .put("pkgSize", "5242880").put("url", server.baseUrl() + URL_PATH)
                .put("md5", "0123456789abcdef0123456789abcdef").toString();
        Intent intent = new Intent(app, IFlytekUpdateDialog.class)
                .putExtra("update_content", "notes").putExtra("update_param", params);
        return Robolectric.buildActivity(IFlytekUpdateDialog.class, intent).setup().get();
    }

    private void device(int network, boolean storage, boolean install) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The active network is connected, with the given type deciding between the direct
        // download and the size warning.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                network, 0, true, NetworkInfo.State.CONNECTED));
        if (storage) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Sets whether the app may install packages, which decides if the unknown-sources screen
        // opens.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(install);
    }

    private Intent startedDownload() {
        Intent next = shadowOf(app).getNextStartedService();
        // Takes the next started service and returns it only when it is the download service;
        // returns null when there is none or it is another service.
        return next != null && IFlytekDownloadService.class.getName().equals(next.getComponent().getClassName())
                ? next : null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
