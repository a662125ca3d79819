/*
 * Shows an update prompt as an activity, filled from the launching intent's "update_content" text
 * and "update_param" extras. Confirm runs a chain of checks before anything downloads: first the
 * storage write permission, then on Android O and later the per-app right to install packages, and
 * only then installUpdate. Each check that must ask the user picks up again when the answer
 * arrives, in onRequestPermissionsResult for request code 1 or in onActivityResult for request
 * code 2. installUpdate downloads at once on Wi-Fi; otherwise it turns the dialog into a size
 * warning whose confirm starts the download.
 */
package com.iflytek.aisched.autoupgrade;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.aisched.MainApplication;
import com.iflytek.aisched.R;

import unnamed.PermissionUtil;
import unnamed.UpdateInfo;
import unnamed.UpdateManager;
import unnamed.SystemUtil;

public class IFlytekUpdateDialog extends Activity {
    private TextView titleView;
    private TextView contentView;
    private RelativeLayout sureView;
    private RelativeLayout cancelView;

    /**
     * Built in onCreate from the "update_param" extra before showUpdateDialog runs, then read for
     * the title, the force flag, the package size and both download calls.
     */
    private UpdateInfo updateInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autoupdate_dialog_layout);

        Intent intent = getIntent();
        updateInfo = new UpdateInfo();
        // Removes the flag only from the intent this activity holds, so later getIntent() calls
        // here no longer see it.
        intent.removeExtra("IS_SHOW_ALERT_FLAG");
        String releaseNotes = intent.getStringExtra("update_content");
        String updateParams = intent.getStringExtra("update_param");
        updateInfo.setParams(updateParams);

        showUpdateDialog(releaseNotes);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification posted under id 11034 once the dialog itself is on screen.
        nm.cancel(11034);
        // With back also ignored, a tap outside cannot close the dialog either.
        this.setFinishOnTouchOutside(false);
    }

    /**
     * From API 26 the user must grant this app the right to install packages. If that grant is
     * missing, the settings screen opens and the chain waits for onActivityResult; older versions
     * go straight on.
     */
    private void ensureInstallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean isGranted = MainApplication.getAppContext().getPackageManager().canRequestPackageInstalls();
            if (!isGranted) {
                openInstallSourceSettings();
            } else {
                installUpdate();
            }
        } else {
            installUpdate();
        }
    }

    private void openInstallSourceSettings() {
        Uri selfPackageUri = Uri.parse("package:" + getPackageName());
        Intent packageIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, selfPackageUri);
        // Request code 2 must match the check in onActivityResult, or the flow stops after the
        // settings screen closes.
        startActivityForResult(packageIntent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen answers without a result, so the grant itself is checked again. Without
        // it the dialog stays open so the user can tap confirm again.
        if(requestCode == 2 && MainApplication.getAppContext().getPackageManager().canRequestPackageInstalls()) {
            installUpdate();
        }
    }

    /**
     * The title comes from the "title" key of updateInfo and the body from the release notes.
     * Confirm starts the permission chain, and it is replaced later if showDownloadTips runs.
     */
    private void showUpdateDialog(String notes) {
        titleView = findViewById(R.id.iflytek_update_title);
        titleView.setText(updateInfo.get("title"));

        contentView = findViewById(R.id.iflytek_update_content);
        contentView.setText(notes);

        sureView = findViewById(R.id.ifltek_sure);
        sureView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (PermissionUtil.checkPermission(IFlytekUpdateDialog.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil.requestPermission(IFlytekUpdateDialog.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    ensureInstallPermission();
                }
            }
        });

        cancelView = findViewById(R.id.ifltek_cancel);
        // Only the exact string "1" hides cancel. With the key missing or any other value, cancel
        // stays and simply closes the dialog.
        if (updateInfo.contains("isForce") && "1".equals(updateInfo.get("isForce"))) {
            cancelView.setVisibility(View.GONE);
        }

        cancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showDownloadTips(final UpdateInfo info) {
        // Long.parseLong throws NumberFormatException when "pkgSize" is missing or not a whole
        // number.
        Long size = Long.parseLong(info.get("pkgSize"));
        String sizeText = "";
        if (size > 0) {
            // Bytes are shown as megabytes with two decimals: 5242880 / 1024 / 1024 gives
            // "5.00MB". A size of zero or less leaves the text empty.
            sizeText = String.format("%.2f", size / 1024.0f / 1024.0f) + "MB";
        }
        String content = String.format(getString(R.string.download_tips), sizeText);
        titleView.setText(R.string.tips);
        contentView.setText(content);
        // Replaces the first confirm listener, so confirm now downloads directly instead of
        // running the permission checks again.
        sureView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

    			/* 开始下载 */
                UpdateManager.getInstance(IFlytekUpdateDialog.this).download(info);
                finish();
            }
        });
    }

    private void installUpdate() {
        // Downloads and closes at once on Wi-Fi; on any other connection, the size warning asks
        // the user first.
        Boolean isWifi  = SystemUtil.isWifiConnected(MainApplication.getAppContext());
        if (isWifi) {
            UpdateManager.getInstance(IFlytekUpdateDialog.this).download(updateInfo);
            finish();
        } else {
            showDownloadTips(updateInfo);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // An empty grantResults array, as when the request is interrupted, counts as denied
            // and only shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ensureInstallPermission();
            } else {
                Toast.makeText(IFlytekUpdateDialog.this, "权限被禁止，无法下载文件！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored so the dialog can only be closed by its buttons
    }
}
