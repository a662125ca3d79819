/*
 * Shows the AR scan screen once camera permission is granted. onCameraGranted copies the bundled
 * local resources, loads the environment package from assets into the PlayerView, and only then
 * runs openClient on the UI thread. openClient registers the message client and feeds the engine
 * the local targets and the cloud targets. FoundTarget messages then go through onFoundTarget and
 * loadContent. The callbacks share three things: the client, which onDestroy releases and sets to
 * null and which the late callbacks check; the two targetId maps; and the mTvLoading text that all
 * progress and failures are written to.
 */
package cn.velnelix.sightp.garretix30.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import cn.garretix.Message;
import cn.garretix.MessageClient;
import cn.garretix.PlayerView;
import cn.garretix.player.OnReceivedCallback;
import cn.velnelix.occlient.LoaderEZPLisener;
import cn.velnelix.occlient.LoaderLocalEZP;
import cn.velnelix.occlient.OCARAsset;
import cn.velnelix.occlient.OCARBinding;
import cn.velnelix.occlient.OCARTarget;
import cn.velnelix.occlient.OCClient;
import cn.velnelix.occlient.OCPreload;
import cn.velnelix.occlient.OCSchema;
import cn.velnelix.occlient.OCUtil;
import cn.velnelix.occlient.net.AsyncCallbackImp;
import cn.velnelix.sightp.garretix30.permission.PermissionDenied;
import cn.velnelix.sightp.garretix30.permission.PermissionPermanentDenied;
import cn.velnelix.sightp.garretix30.permission.PermissionSucceed;
import cn.velnelix.sightp.garretix30.view.MessageConnection;
import cn.velnelix.sightp.garretix30.view.MessageID;

import com.iflytek.aisched.R;

import unnamed.PermissionUtil;
import unnamed.PrefsHelper;

/**
 * The AR scan screen. Loads the environment package into the engine, then hands it every target
 * to look for: the local ones listed in localBinding.json and the cloud ones of the start schema.
 * When the engine reports a FoundTarget, the target's content is loaded and reported back.
 */
public class LoaderPreloadIDActivity extends Activity {
    static {
        // The native library is loaded when the class initializes, before onCreate builds the
        // PlayerView, so the native calls behind it can link.
        System.loadLibrary("garretix");
    }

    private static final String TAG = "LoaderPreloadIDActivity";
    /**
     * The annotations on onCameraGranted and onCameraDenied carry this same request code, which
     * pairs them with the request made in onCreate.
     */
    private static final int REQUEST_CAMERA = 1001;
    /** This screen's and the environment package's names in the engine's message routing. */
    private static final String CLIENT_NAME = "app";
    /**
     * The destination set on the client in openClient, so the client's messages are addressed to
     * the environment package.
     */
    private static final String ENGINE_NAME = "environment";
    /** Settings (PrefsHelper) that point the screen at an OC server; defaults in strings_ar.xml. */
    public static final String KEY_SERVER_ADDRESS = "oc_server_address";
    public static final String KEY_OC_KEY = "oc_key";
    public static final String KEY_OC_SECRET = "oc_secret";
    public static final String KEY_START_SCHEMA_ID = "oc_start_schema_id";
    /** The local scan resources shipped in assets, copied to LoaderLocalEZP's folder. */
    private static final String LOCAL_ASSETS = "garretix-local-scan-resouce";

    View rl_rb_code;
    /**
     * showProgress and showFailure check this view for null before touching it, so progress and
     * errors are dropped rather than crashing when it is not set.
     */
    TextView mTvLoading;
    ImageView mVoiceImageView;
    ImageView mHelloBg;
    View mHelloView;
    ImageView mResultBgHistory;
    View mResultViewHistory;
    TextView mResultQuestionHistory;
    TextView mResultAnswerHistory;
    View mResultView;
    TextView mResultQuestion;
    TextView mResultAnswer;

    private Unbinder unbinder;
    private PlayerView playerView;
    private MessageClient client;
    /**
     * Configured in onCreate with server address and keys before any schema, preload or asset call
     * is made.
     */
    private final OCClient ocClient = new OCClient();
    private String startSchemaId;
    /** targetId to the local content package name, and to the cloud content id. */
    private final Map<String, String> localContents = new HashMap<>();
    private final Map<String, String> cloudContents = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loader_preload_id);
        unbinder = ButterKnife.bind(this);

        // The player is created in code and added to the layout_player container, and its
        // lifecycle is forwarded in onResume and onPause.
        playerView = new PlayerView(this);
        ((ViewGroup) findViewById(R.id.layout_player)).addView(playerView);

        // Set before the OC client loads anything, so its files go under garretix3d/occlient on
        // external storage.
        OCUtil.getInstent().supportDirectory =
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/garretix3d/occlient";
        PrefsHelper prefs = new PrefsHelper(this);
        // Each setting falls back to the string resource of the same name when PrefsHelper has no
        // stored value.
        ocClient.setServerAddress(prefs.get(KEY_SERVER_ADDRESS, getString(R.string.oc_server_address)));
        ocClient.setServerAccessKey(prefs.get(KEY_OC_KEY, getString(R.string.oc_key)),
                prefs.get(KEY_OC_SECRET, getString(R.string.oc_secret)));
        startSchemaId = prefs.get(KEY_START_SCHEMA_ID, getString(R.string.oc_start_schema_id));

        // With the permission already held, loading starts right away. Otherwise the request's
        // answer arrives in onRequestPermissionsResult.
        if (PermissionUtil.checkPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            onCameraGranted();
        } else {
            PermissionUtil.requestPermission(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the answer on to PermissionUtil. The annotated handlers below are matched to it
        // by REQUEST_CAMERA.
        PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @PermissionSucceed(requestCode = REQUEST_CAMERA)
    void onCameraGranted() {
        // The copy runs synchronously before the environment package loads, so the files exist
        // when openClient later asks LoaderLocalEZP for all targets.
        copyLocalResources();
        try {
            // The environment package is opened from assets under EZP_NAME, and the path OCUtil
            // reports on success is handed to the player.
            OCUtil.getInstent().loaderEZP(OCUtil.getInstent().EZP_NAME,
                    getAssets().open(OCUtil.getInstent().EZP_NAME), new LoaderEZPLisener() {
                        @Override
                        public void onSucess(String path) {
                            playerView.loadPackage(path, new PlayerView.OnLoadPackageFinish() {
                                @Override
                                public void onFinish() {
                                    // openClient is posted to the UI thread, where the message
                                    // callbacks and the view updates of this screen run.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            openClient();
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void fail() {
                            // On failure, the loading text names the package that could not be
                            // loaded.
                            showFailure(OCUtil.getInstent().EZP_NAME);
                        }
                    });
        } catch (IOException e) {
            // Opening the asset itself failed, so the exception message is shown instead of the
            // package name.
            showFailure(e.getMessage());
        }
    }

    @PermissionDenied(requestCode = REQUEST_CAMERA)
    @PermissionPermanentDenied(requestCode = REQUEST_CAMERA)
    void onCameraDenied() {
        // Both a plain denial and a permanent denial end here, and nothing is loaded: the screen
        // only shows the denial text.
        mTvLoading.setText(R.string.ar_camera_denied);
    }

    /**
     * Copies localBinding.json, targets/ and ezps/ from assets to the folder LoaderLocalEZP reads.
     */
    private void copyLocalResources() {
        // The parent of the targets file path is the root, so the asset tree is laid out beside
        // that file.
        File root = new File(LoaderLocalEZP.getInstent().getArTagetsFilePath()).getParentFile();
        copyAssets(LOCAL_ASSETS, root);
    }

    /**
     * Recursive copy. An asset with no children is treated as a file: the destination is touched,
     * then the asset's stream is written there by copyZipToSDCard. For example,
     * garretix-local-scan-resouce/ezps/x.ezp ends up at root/ezps/x.ezp. An empty asset folder
     * also takes the file branch, and its failed open ends in the log.
     */
    private void copyAssets(String path, File dest) {
        try {
            String[] children = getAssets().list(path);
            if (children == null || children.length == 0) {
                OCUtil.getInstent().touchFile(dest.getAbsolutePath());
                OCUtil.getInstent().copyZipToSDCard(dest, getAssets().open(path));
                return;
            }
            for (String child : children) {
                copyAssets(path + "/" + child, new File(dest, child));
            }
        } catch (IOException e) {
            // Each recursive call has its own catch, so a failing child is logged and its siblings
            // are still copied.
            Log.e(TAG, "copy " + path, e);
        }
    }

    /**
     * Runs once the environment package is loaded, so the engine's routing exists.
     */
    private void openClient() {
        // create returns null when the client can't be made, which the check below turns into a
        // failure message.
        client = MessageClient.create(playerView, CLIENT_NAME, new OnReceivedCallback() {
            @Override
            public void onReceived(String from, Message message) {
                // Only FoundTarget is acted on; every other message id is ignored.
                if (message.getId() == MessageID.FoundTarget.getId()) {
                    onFoundTarget(message.getBody().getString("targetId"));
                }
            }
        });
        if (client == null) {
            showFailure(CLIENT_NAME);
            return;
        }
        // The destination is set before any target is handed to MessageConnection with this
        // client.
        client.setDest(ENGINE_NAME);

        LoaderLocalEZP.getInstent().loaderAllTargets(new LoaderLocalEZP.LoaderResouceLisener() {
            @Override
            public void loader(String target, String contentName) {
                // The content name is recorded before the target goes to MessageConnection, so a
                // FoundTarget for it finds its local package.
                localContents.put(target, contentName);
                MessageConnection.getInstent().loadTaget(target, client);
            }
        });

        ocClient.loadStartSchema(startSchemaId, new AsyncCallbackImp<OCSchema>() {
            @Override
            public void onSuccess(OCSchema schema) {
                for (OCARBinding binding : schema.getArBindings()) {
                    // A target bound here and also listed locally still loads its local content,
                    // because onFoundTarget checks localContents first.
                    cloudContents.put(binding.getTarget(), binding.getContentId());
                }
                preloadCloudTargets();
            }

            @Override
            public void onFail(Throwable throwable) {
                showFailure(throwable.getMessage());
            }
        });
    }

    /**
     * Downloads the image of every preloaded cloud target and hands each finished one to
     * MessageConnection. done is a one-element array so the anonymous callbacks can count
     * completions. With 4 targets the text moves through 25, 50 and 75 to 100 percent and then
     * hides, and a failed download is counted too.
     */
    private void preloadCloudTargets() {
        ocClient.preloadForStartSchema(startSchemaId, new AsyncCallbackImp<OCPreload>() {
            @Override
            public void onSuccess(OCPreload preload) {
                final List<OCARTarget> targets = preload.getTargets();
                final int[] done = {0};
                for (OCARTarget target : targets) {
                    ocClient.downloadImageForARTarget(target, new AsyncCallbackImp<OCARTarget>() {
                        @Override
                        public void onSuccess(OCARTarget loaded) {
                            // The activity was destroyed and the client released, so the target is
                            // not passed on.
                            if (client == null) {
                                return;
                            }
                            MessageConnection.getInstent().loadTaget(loaded, client);
                            showProgress(++done[0], targets.size());
                        }

                        @Override
                        public void onFail(Throwable throwable) {
                            Log.e(TAG, "target image", throwable);
                            showProgress(++done[0], targets.size());
                        }
                    });
                }
                // Sets the first progress. With an empty target list, total is 0, which shows 100
                // and hides the text at once.
                showProgress(done[0], targets.size());
            }

            @Override
            public void onFail(Throwable throwable) {
                showFailure(throwable.getMessage());
            }
        });
    }

    private void onFoundTarget(final String targetId) {
        // Local content takes priority, and its package path is the ezps folder plus the recorded
        // name.
        String contentName = localContents.get(targetId);
        if (contentName != null) {
            loadContent(targetId, LoaderLocalEZP.getInstent().getArEzpsFilePath() + contentName);
            return;
        }
        String contentId = cloudContents.get(targetId);
        // A target that is in neither map is ignored.
        if (contentId == null) {
            return;
        }
        // 0 of 1 makes the text visible at 0 percent while the cloud asset loads.
        showProgress(0, 1);
        ocClient.loadARAsset(contentId, new AsyncCallbackImp<OCARAsset>() {
            @Override
            public void onSuccess(OCARAsset asset) {
                loadContent(targetId, asset.getLocalAbsolutePath());
            }

            @Override
            public void onFail(Throwable throwable) {
                showFailure(throwable.getMessage());
            }

            @Override
            public void onProgress(String taskName, float progress) {
                // The fraction is turned into a whole percent out of 100; for example, 0.42 is
                // shown as 42.
                showProgress((int) (progress * 100), 100);
            }
        });
    }

    private void loadContent(final String targetId, String path) {
        // The content package is loaded into the same player that holds the environment package.
        playerView.loadPackage(path, new PlayerView.OnLoadPackageFinish() {
            @Override
            public void onFinish() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (client == null) {
                            return;
                        }
                        // 1 of 1 shows 100 percent and hides the loading text.
                        showProgress(1, 1);
                        MessageConnection.getInstent().loadedTaget(targetId, client, null);
                    }
                });
            }
        });
    }

    /**
     * Shows the share done, and hides the text once everything is.
     */
    private void showProgress(int done, int total) {
        if (mTvLoading == null) {
            return;
        }
        // Visible only while work remains: 3 of 4 shows the text, 4 of 4 hides it.
        mTvLoading.setVisibility(done < total ? View.VISIBLE : View.GONE);
        // Integer percent: 3 of 4 gives 300 / 4 = 75. A total of 0 is shown as 100 rather than
        // divided by.
        mTvLoading.setText(getString(R.string.ar_loading_progress, total == 0 ? 100 : done * 100 / total));
    }

    private void showFailure(String what) {
        if (mTvLoading != null) {
            mTvLoading.setVisibility(View.VISIBLE);
            // The text is made visible even if an earlier progress step had hidden it.
            mTvLoading.setText(getString(R.string.ar_load_failed, what));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        playerView.onResume();
    }

    @Override
    protected void onPause() {
        // The player is paused before the activity's own onPause, the reverse of the order used in
        // onResume.
        playerView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (client != null) {
            client.release();
            // Set to null so any load callbacks that arrive after this see no client and return.
            client = null;
        }
        unbinder.unbind();
        super.onDestroy();
    }
}
