/*
 * Hosts a native OpenGL ES 2 renderer inside an Android GLSurfaceView. It picks an EGL config and
 * context, forwards frame, surface and lifecycle callbacks to native methods, and turns touch
 * input into normalized touch calls and two-finger pan, pinch and rotate calls. Work reaches
 * native code in three ways: queueEvent runnables for touch, gestures, snapshots and detach; a
 * locked list of pending service changes (file system, post-render nodes) that is applied at the
 * start of each frame and replayed when the surface is created; and a queue filled by runOnLoaded
 * that each frame drains into View.post. dispose blocks its caller until the render thread has
 * cleared the RouteCenter and run the native detach.
 */
package cn.garretix;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import multitouch.MoveGestureDetector;
import multitouch.RotateGestureDetector;

public class PlayerView extends GLSurfaceView {
    private String TAG = "GarreTix";
    /**
     * Filled by runOnLoaded from any thread. onDrawFrame drains it on the render thread and hands
     * each runnable to View.post, so the runnable actually runs on the main thread.
     */
    private ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<Runnable>();
    /**
     * Set together with needSnapshot by the runnable that snapShot queues on the render thread.
     * The next frame that finds the queue empty consumes both and resets them; onResume also
     * clears them.
     */
    private AsyncCallback<Bitmap> callback;
    private boolean needSnapshot = false;
    /**
     * When false, onDetachedFromWindow calls dispose itself. When true, the owner must call
     * dispose.
     */
    private boolean manualDispose = false;
    /**
     * Monitor that dispose waits on and that the queued detach runnable notifies once the native
     * detach has finished.
     */
    private Object disposeLock = new Object();
    private long fps;
    /**
     * Minimum spacing in milliseconds between frame starts, computed by setFPS. A value of 0 means
     * frames never wait.
     */
    private long interval;
    /**
     * startTime and endTime are only touched inside onDrawFrame. endTime records the moment the
     * previous frame finished pacing, and the next frame measures its wait from it.
     */
    private long startTime;
    private long endTime;
    private long internal;
    /**
     * Created and initialized on the render thread in onSurfaceCreated, and cleared there by the
     * detach runnable. Other threads read it into a local before using it.
     */
    private RouteCenter mCenter;
    //两根手指的放大，旋转，平移手势
    private ScaleGestureDetector mScaleGestureDetector = null;
    private RotateGestureDetector mRotateGestureDetector = null;
    private MoveGestureDetector mMoveGestureDetector = null;
    private float view_width = 0;       //ScaleGestureDetector没有放view size，需要保存保存下来，给平移用
    private float view_height = 0;      //ScaleGestureDetector没有放view size，需要保存保存下来，给平移用
    /**
     * Guards mServiceChangeItems. The list is written by setFileSystem, addPostRenderNode and
     * removePostRenderNode on the caller's thread, and read and pruned by the renderer on the
     * render thread.
     */
    private Object mRegisterItemLock = new Object();
    private ArrayList<ServiceChangeItem> mServiceChangeItems = new ArrayList<>();

    /**
     * The display listener is registered on attach and unregistered on detach, but only when
     * displayManager is non-null on API 17 or later.
     */
    DisplayManager.DisplayListener displayListener;
    DisplayManager displayManager;
    Handler displayListenerHandler;

    /**
     * Passed unchanged to native onLoadPackage. Native code decides when onFinish is invoked.
     */
    public interface OnLoadPackageFinish {
        void onFinish();
    }

    /**
     * Result channel for snapShot. The callback is passed to native onSnapShot, which reports
     * either a Bitmap or a failure.
     */
    public interface AsyncCallback<T> {
        void onFail(Throwable throwable);

        void onSuccess(T result);
    }

    /**
     * Creates and destroys the render thread's EGL context. Each context requests OpenGL ES client
     * version 2 and shares with no other context.
     */
    static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        private ContextFactory() {
        }

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            // Attribute list of key/value pairs ending in EGL_NONE, asking for client version 2.
            int[] attr = new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attr);
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display,
                                   EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * Picks an EGL config by trying attribute lists from most to least demanding, then preferring
     * 8-bit RGB with at least a 16-bit depth buffer among the matches.
     */
    static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
        /**
         * Both flags are static and shared by every ConfigChooser. initialize writes them from the
         * option before the chooser is installed, and chooseConfig reads them later on the render
         * thread.
         */
        static boolean isMSAA = true;
        static boolean isTransparent = false;

        private ConfigChooser() {
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

            // First choice: RGBA8888 with 8-bit stencil, 24-bit depth and 4x multisampling. Values
            // sit at odd indices, so index 9 holds alpha, 15 holds sample buffers and 17 holds
            // samples.
            int[] configAttributes1 = new int[]{
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,//透明设置，transparent
                    EGL10.EGL_STENCIL_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 24,
                    EGL10.EGL_SAMPLE_BUFFERS, 1,
                    EGL10.EGL_SAMPLES, 4,
                    EGL10.EGL_NONE
            };
            // Same as the first list but with a 16-bit depth buffer.
            int[] configAttributes2 = new int[]{
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,//透明设置，transparent
                    EGL10.EGL_STENCIL_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 16,
                    EGL10.EGL_SAMPLE_BUFFERS, 1,
                    EGL10.EGL_SAMPLES, 4,
                    EGL10.EGL_NONE
            };
            // Drops stencil, so every later key shifts two slots: here sample buffers is at index
            // 13 and samples at 15.
            int[] configAttributes3 = new int[]{
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,//透明设置，transparent
                    EGL10.EGL_DEPTH_SIZE, 16,
                    EGL10.EGL_SAMPLE_BUFFERS, 1,
                    EGL10.EGL_SAMPLES, 4,
                    EGL10.EGL_NONE
            };
            // Lists 4 and 5 repeat lists 1 and 2 without multisampling. The flags below never
            // modify them, so they always ask for 8 alpha bits.
            int[] configAttributes4 = new int[]{
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,//透明设置，transparent
                    EGL10.EGL_STENCIL_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 24,
                    EGL10.EGL_NONE
            };
            int[] configAttributes5 = new int[]{
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,//透明设置，transparent
                    EGL10.EGL_STENCIL_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 16,
                    EGL10.EGL_NONE
            };
            // Last resort: 4-bit colour channels with no depth, stencil or multisampling
            // requirement.
            int[] configAttributes6 = new int[]{
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_RED_SIZE, 4,
                    EGL10.EGL_GREEN_SIZE, 4,
                    EGL10.EGL_BLUE_SIZE, 4,
                    EGL10.EGL_ALPHA_SIZE, 8,//透明设置，transparent
                    EGL10.EGL_NONE
            };
            // Zeroing the sample-buffer and sample counts turns the multisampled lists into plain
            // ones. For example, configAttributes1 ends with SAMPLE_BUFFERS 0 and SAMPLES 0
            // instead of 1 and 4.
            if (!isMSAA) {
                configAttributes1[15] = 0;
                configAttributes1[17] = 0;
                configAttributes2[15] = 0;
                configAttributes2[17] = 0;
                configAttributes3[13] = 0;
                configAttributes3[15] = 0;
            }
            // Without transparency, the alpha size in the first three lists becomes 0.
            // eglChooseConfig treats that as a minimum, so configs that still have alpha can
            // match.
            if (!isTransparent) {
                configAttributes1[9] = 0;
                configAttributes1[9] = 0;
                configAttributes2[9] = 0;
                configAttributes2[9] = 0;
                configAttributes3[9] = 0;
                configAttributes3[9] = 0;
            }
            // The first list that yields at least one config wins. Later lists are tried only
            // while result is still null.
            EGLConfig[] result = null;
            result = tryChooseConfig(egl, display, configAttributes1);
            if (result == null) {
                result = tryChooseConfig(egl, display, configAttributes2);
            }
            if (result == null) {
                result = tryChooseConfig(egl, display, configAttributes3);
            }
            if (result == null) {
                result = tryChooseConfig(egl, display, configAttributes4);
            }
            if (result == null) {
                result = tryChooseConfig(egl, display, configAttributes5);
            }
            if (result == null) {
                result = tryChooseConfig(egl, display, configAttributes6);
            }
            // Reached only when all six lists match nothing on this display.
            if (result == null) {
                throw new IllegalArgumentException("fail to choose EGL configs");
            }
            int configSize = result.length;
            EGLConfig config = null;
            // First pass: return the first config with at least 16 depth bits and exact 8/8/8
            // colour, plus 8-bit alpha when transparency is on.
            for (int i = 0; i < configSize; i++) {
                config = result[i];
                int[] value = new int[1];
                // A failed attribute query counts as 0, so a config whose depth can't be read
                // never passes the depth test.
                int depth = egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, value) ? value[0] : 0;
                if (depth >= 16) {
                    int r = egl.eglGetConfigAttrib(display, config,
                            EGL10.EGL_RED_SIZE, value) ? value[0] : 0;
                    int g = egl.eglGetConfigAttrib(display, config,
                            EGL10.EGL_GREEN_SIZE, value) ? value[0] : 0;
                    int b = egl.eglGetConfigAttrib(display, config,
                            EGL10.EGL_BLUE_SIZE, value) ? value[0] : 0;
                    int a = egl.eglGetConfigAttrib(display, config,
                            EGL10.EGL_ALPHA_SIZE, value) ? value[0] : 0;
                    // With isTransparent false any alpha size is accepted. For example, an RGB888
                    // config with alpha 0 and depth 24 is returned here.
                    if (r == 8 && g == 8 && b == 8 && (a == 8 || !isTransparent)) {
                        return config;
                    }
                }
            }
            // Second pass relaxes the colour rule and takes the first config with at least 16
            // depth bits.
            for (int i = 0; i < configSize; i++) {
                config = result[i];
                int[] value = new int[1];
                int depth = egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, value) ? value[0] : 0;
                if (depth >= 16) {
                    return config;
                }
            }
            // If no config has a usable depth buffer, the driver's first match is used as is.
            return result[0];
        }

        /**
         * Returns every config matching attrs, or null when there are none.
         */
        EGLConfig[] tryChooseConfig(EGL10 egl, EGLDisplay display, int[] attrs) {

            int[] numConfigs = new int[1];
            // First call passes a null array only to learn the count, which sizes the array for
            // the second call.
            egl.eglChooseConfig(display, attrs, null, 0, numConfigs);
            if (numConfigs[0] <= 0) {
                return null;
            }
            EGLConfig[] results = new EGLConfig[numConfigs[0]];
            egl.eglChooseConfig(display, attrs, results, results.length, numConfigs);
            return results;
        }
    }

    /**
     * Native counterparts. Frame, surface and post-render calls come from the renderer on the
     * render thread. Touch and gesture calls arrive through queueEvent. Package and service calls
     * go through runOnLoaded and View.post.
     */
    private native void onDrawFrame();

    private native void onSurfaceCreated(int width, int height);

    private native void onTouchCancel();

    private native void onTouchDown(int fingerId, float x, float y, float pressure);

    private native void onTouchUp(int fingerId, float x, float y, float pressure);

    private native void onTouchMove(TouchMoveFinger[] fingers);

    private native boolean isContextPreserved();

    private native void onLoadPackage(String path, OnLoadPackageFinish finish);

    private native void onUnloadPackage(String packageName);

    private native void onAttached();

    private native void onDetached();

    private native void onSurfaceChanged(int width, int height);

    private native void onResumeNative();

    private native void onPauseNative();

    private native void setFileSystemImpl(IFileSystem mIFileSystem);

    private native void onRegisterService(Service service);

    private native void onUnregisterService(Service service);

    private native void onRemovePostRenderCallback(int callbackId);

    private native int onAddPostRenderCallback(IRenderNode iRenderNode);

    /**
     * Called from onDrawFrame just before the native draw, using the view's current width and
     * height.
     */
    private native boolean onSnapShot(int width, int height, AsyncCallback<Bitmap> callback);

    //平移，缩放，旋转手势的函数
    private native void onFingerPanEnd(int pointId, float x, float y, float pressure);

    private native void onTwoFingerPinchEnd(int pointId, float x, float y, float pressure);

    private native void onTwoFingerRotateEnd(int pointId, float x, float y, float pressure);

    /**
     * fingerNumber is 2 when the move detector reports more than one finger, otherwise 1. Both
     * array entries carry the same normalized focus point.
     */
    private native void onFingerPan(int fingerNumber, TouchMoveFinger[] fingers);

    private native void onTwoFingerPinch(TouchMoveFinger[] fingers);

    private native void onTwoFingerRotate(TouchMoveFinger[] fingers);

    /**
     * Uses default options: MSAA on, transparency off.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public PlayerView(Activity activity) {
        super(activity);

        initialize(activity, new PlayerViewOption());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public PlayerView(Activity activity, PlayerViewOption option) {
        super(activity);
        initialize(activity, option);
    }

    /**
     * Must run before the view is attached. setRenderer starts the render thread, so the context
     * factory and config chooser have to be installed first.
     */
    private void initialize(Activity activity, PlayerViewOption option) {
        // Keeps the EGL context across onPause where the device allows it.
        setPreserveEGLContextOnPause(true);
        setEGLContextFactory(new ContextFactory());

        ConfigChooser configChooser = new ConfigChooser();
        configChooser.isMSAA = option.enableMSAA;
        configChooser.isTransparent = option.enableTransparent;
        setEGLConfigChooser(configChooser);

        // The detectors only receive events when exactly two pointers are down; see the end of the
        // touch listener.
        this.mScaleGestureDetector = new ScaleGestureDetector(activity.getApplicationContext(), new PlayerView.ScaleGestureListener());
        this.mRotateGestureDetector = new RotateGestureDetector(activity.getApplicationContext(), new PlayerView.RotateGestureListener());
        this.mMoveGestureDetector = new MoveGestureDetector(activity.getApplicationContext(), new PlayerView.MoveGestureListener());

        // Renderer callbacks run on the GLSurfaceView render thread. Every native frame and
        // surface call starts here.
        Renderer renderer = new Renderer() {
            @Override
            public void onDrawFrame(GL10 gl) {
                // Frame pacing: with interval 33 (30 fps) and the previous frame having finished
                // pacing 10 ms ago, diff is 10. The loop then sleeps in 1 ms steps until diff
                // reaches 32. A negative diff or interval 0 skips the wait.
                startTime = System.currentTimeMillis();
                long diff = startTime - endTime;
                if (diff >= 0 && diff < interval) {
                    // Stops once less than 2 ms remain. An interrupt ends the wait early rather
                    // than failing the frame.
                    while (interval - diff > 1) {
                        try {
                            Thread.sleep(1);
                        } catch (Exception e) {
                            break;
                        }
                        startTime = System.currentTimeMillis();
                        diff = startTime - endTime;
                    }
                }

                // Taken after the wait, so the spacing is measured from one frame's start of work
                // to the next.
                endTime = System.currentTimeMillis();


                // Null before onSurfaceCreated and after detach.
                if (mCenter != null) {
                    mCenter.dispatchMessages();
                }

                //开始添加别的service
                synchronized (mRegisterItemLock) {
                    // Runs each new item once, in insertion order, and marks it added. Remove
                    // items run here too and call native remove before the pairing below.
                    for (int ii = 0; ii < mServiceChangeItems.size(); ++ii) {
                        if (mServiceChangeItems.get(ii).status == ServiceItemStatus.toAdd) {
                            mServiceChangeItems.get(ii).mItemRunnable.run();
                            mServiceChangeItems.get(ii).status = ServiceItemStatus.added;
                        }
                    }
                    // Pairs each remove item with the nearest earlier add item for the same object
                    // (compared by reference), and marks both removed. A remove with no earlier
                    // add stays in the list and is only logged.
                    for (int ii = 0; ii < mServiceChangeItems.size(); ++ii) {
                        if (mServiceChangeItems.get(ii).mItemRunnable instanceof RemovePostRenderCallback) {
                            boolean bfind = false;
                            // Searching backwards matches the latest add when a node was added
                            // more than once.
                            for (int jj = ii - 1; jj >= 0; --jj) {
                                if (mServiceChangeItems.get(jj).mItemRunnable instanceof AddPostRenderCallback) {
                                    if (mServiceChangeItems.get(ii).mItemObject == mServiceChangeItems.get(jj).mItemObject) {
                                        mServiceChangeItems.get(jj).status = ServiceItemStatus.removed;
                                        mServiceChangeItems.get(ii).status = ServiceItemStatus.removed;
                                        bfind = true;
                                        break;
                                    }
                                }
                            }
                            if (!bfind) {
                                Log.i("GarreTix", "PostRenderCallback add/remove not paired");
                            }
                        }
                    }
                    // Dropping paired items means a later onSurfaceCreated will not replay that
                    // add.
                    Iterator<ServiceChangeItem> iter = mServiceChangeItems.iterator();
                    while (iter.hasNext()) {
                        if (iter.next().status == ServiceItemStatus.removed) {
                            iter.remove();
                        }
                    }
                }

                // Drains the whole runOnLoaded queue each frame. Once it is empty, the frame
                // finishes with an optional snapshot and the native draw.
                for (; ; ) {
                    Runnable a = queue.poll();
                    if (a == null) {
                        // The snapshot is taken before drawing, so it reflects the surface as left
                        // by the previous frame.
                        if (needSnapshot) {
                            onSnapShot(getWidth(), getHeight(), callback);
                            needSnapshot = false;
                            callback = null;
                        }
                        PlayerView.this.onDrawFrame();
                        return;
                    }
                    // View.post runs the runnable later on the main thread, not on this render
                    // thread.
                    post(a);
                }
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                PlayerView.this.onSurfaceChanged(width, height);
                return;
            }

            @Override
            public void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
                // The view size is passed to native code at creation; onSurfaceChanged reports
                // later size changes.
                PlayerView.this.onSurfaceCreated(getWidth(), getHeight());

                //开始添加别的service
                synchronized (mRegisterItemLock) {
                    // Replays every item still in the list, whatever its status, so registrations
                    // that have not been removed are applied again for the new surface.
                    for (int ii = 0; ii < mServiceChangeItems.size(); ++ii) {
                        mServiceChangeItems.get(ii).mItemRunnable.run();
                        mServiceChangeItems.get(ii).status = ServiceItemStatus.added;
                    }
                }

                // A new RouteCenter is built on every surface creation, replacing any previous
                // one.
                mCenter = new RouteCenter(PlayerView.this);
                mCenter.initialize();

                return;
            }
        };
        setRenderer(renderer);


        // Converts MotionEvents into render-thread calls with coordinates divided by the view
        // size. Two-finger events are also fed to the gesture detectors.
        View.OnTouchListener touchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;

                // Get the number of pointers/fingers
                int pointerCount = event.getPointerCount();

                //获取view_width,view_height
                PlayerView.this.view_width = (float) v.getWidth();
                PlayerView.this.view_height = (float) v.getHeight();

                // Get touch event type
                int actionCode = event.getActionMasked();

                // Only deal with events we are interested in
                if (actionCode == MotionEvent.ACTION_UP
                        || actionCode == MotionEvent.ACTION_DOWN
                        || actionCode == MotionEvent.ACTION_POINTER_DOWN
                        || actionCode == MotionEvent.ACTION_POINTER_UP) {
                    final int motionIndex;
                    final boolean isUpAction;
                    // ACTION_DOWN and ACTION_UP always concern pointer index 0. The POINTER_
                    // variants name their pointer through the action index.
                    if (actionCode == MotionEvent.ACTION_POINTER_DOWN || actionCode == MotionEvent.ACTION_POINTER_UP) {
                        motionIndex = event.getActionIndex();
                    } else {
                        motionIndex = 0;
                    }
                    if (actionCode == MotionEvent.ACTION_UP || actionCode == MotionEvent.ACTION_POINTER_UP) {
                        isUpAction = true;
                    } else {
                        isUpAction = false;
                    }
                    final int pointId = event.getPointerId(motionIndex);
                    final float width = (float) v.getWidth();
                    final float height = (float) v.getHeight();
                    // Coordinates are fractions of the view. For example, x 540 on a 1080-wide
                    // view gives 0.5.
                    final float x = event.getX(motionIndex) / width;
                    final float y = event.getY(motionIndex) / height;
                    final float pressure = event.getPressure(motionIndex);

                    Runnable runnable;
                    // Values are captured in final locals because the runnable runs later on the
                    // render thread, after the MotionEvent may have been recycled.
                    if (!isUpAction) {
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                onTouchDown(pointId, x, y, pressure);
                            }
                        };
                    } else {
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                onTouchUp(pointId, x, y, pressure);
                            }
                        };
                    }
                    queueEvent(runnable);
                    handled = true;
                } else if (actionCode == MotionEvent.ACTION_MOVE) {
                    final float width = (float) v.getWidth();
                    final float height = (float) v.getHeight();
                    int historySize = event.getHistorySize();
                    int pointerSize = event.getPointerCount();
                    final TouchMoveFinger[] fingers = new TouchMoveFinger[pointerSize];

                    for (int i = 0; i < pointerSize; i++) {
                        int pointIndex = i;
                        int pointId = event.getPointerId(pointIndex);
                        float x = event.getX(pointIndex) / width;
                        float y = event.getY(pointIndex) / height;
                        float xPrevious = x;
                        float yPrevious = y;
                        // The previous position is the oldest batched sample in this event. With
                        // no history it equals the current position, so the delta is zero.
                        if (historySize != 0) {
                            xPrevious = event.getHistoricalX(i, 0) / width;
                            yPrevious = event.getHistoricalY(i, 0) / height;
                        }
                        float pressure = event.getPressure(pointIndex);
                        TouchMoveFinger finger = new TouchMoveFinger();
                        finger.fingerId = event.getPointerId(i);
                        finger.x = x;
                        finger.y = y;
                        finger.xPrevious = xPrevious;
                        finger.yPrevious = yPrevious;
                        finger.pressure = pressure;

                        fingers[i] = finger;
                    }
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            onTouchMove(fingers);
                        }
                    };
                    queueEvent(runnable);
                    handled = true;
                } else if (actionCode == MotionEvent.ACTION_CANCEL) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            onTouchCancel();
                        }
                    };
                    queueEvent(runnable);
                    handled = true;
                }

                // The non-short-circuit | makes all three detectors see every two-finger event.
                // Their combined result replaces the value computed above.
                if (pointerCount == 2) {
                    handled = mScaleGestureDetector.onTouchEvent(event) | mRotateGestureDetector.onTouchEvent(event);
                    handled = handled | mMoveGestureDetector.onTouchEvent(event);
                }
                return handled;
            }
        };
        setOnTouchListener(touchListener);
    }

    /**
     * Reads mCenter once into a local, because the render thread can null the field between the
     * check and the call. Clients are ignored while no RouteCenter exists.
     */
    public void addClient(MessageClient messageClient) {
        RouteCenter center = mCenter;
        if (center != null) {
            center.addClient(messageClient);
        }
    }

    public void removeClient(MessageClient client) {
        RouteCenter center = mCenter;
        if (center != null) {
            center.removeClient(client);
        }
    }

    /**
     * Always returns true at once. The native load happens later on the main thread, after the
     * next frame drains the runOnLoaded queue.
     */
    public boolean loadPackage(final String path, final OnLoadPackageFinish finish) {
        runOnLoaded(new Runnable() {
            @Override
            public void run() {
                onLoadPackage(path, finish);
            }
        });

        return true;
    }

    /**
     * Like loadPackage: returns true immediately and defers the native unload through runOnLoaded.
     */
    public boolean unloadPackage(final String path) {
        runOnLoaded(new Runnable() {
            @Override
            public void run() {
                onUnloadPackage(path);
            }
        });
        return true;
    }

    /**
     * Both service methods are deferred through runOnLoaded, so the native call happens only after
     * a frame has been drawn.
     */
    public void registerService(final Service service) {
        runOnLoaded(new Runnable() {
            @Override
            public void run() {
                onRegisterService(service);
            }
        });
    }

    public void unregisterService(final Service service) {
        runOnLoaded(new Runnable() {
            @Override
            public void run() {
                onUnregisterService(service);
            }
        });
    }

    /**
     * Blocks the calling thread until the render thread has run the detach runnable. The lock is
     * held from queueing until wait releases it, so the notify cannot arrive before the wait
     * begins.
     */
    public void dispose() {
        try {
            synchronized (disposeLock) {
                queueDetachedEvent();
                // If the render thread never runs the queued event, this wait does not return.
                disposeLock.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is skipped when no DisplayManager has been assigned.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && this.displayManager != null) {
            this.displayManager.registerDisplayListener(this.displayListener, this.displayListenerHandler);
        }

        onAttached();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onDetachedFromWindow() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && this.displayManager != null) {
            this.displayManager.unregisterDisplayListener(this.displayListener);
        }

        // Runs before super.onDetachedFromWindow, which stops the render thread, so the queued
        // detach event can still execute.
        if (!manualDispose) {
            dispose();
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void onPause() {
        onPauseNative();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeNative();
        needSnapshot = false;
        callback = null;
    }

    /**
     * Runs on the render thread. It tears down the RouteCenter and native state, then wakes the
     * thread blocked in dispose.
     */
    private void queueDetachedEvent() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mCenter != null) {
                    mCenter.clear();
                    mCenter = null;
                }

                onDetached();
                synchronized (disposeLock) {
                    disposeLock.notify();
                }
            }
        });
    }

    /**
     * Safe from any thread because the queue is concurrent. See onDrawFrame for when and where the
     * runnable runs.
     */
    public void runOnLoaded(Runnable runnable) {
        queue.add(runnable);
    }

    RouteCenter getRouteCenter() {
        return mCenter;
    }

    /**
     * Negative values are ignored and values above 60 are clamped to 60. For example, fps 24 gives
     * interval 1000/24 = 41 ms.
     */
    public void setFPS(int fps) {
        if (fps < 0) {
            return;
        }
        if (fps >= 60) {
            this.fps = 60;
        } else {
            this.fps = fps;
        }

        // Both 0 and 60 disable pacing, so frames render as fast as the render loop delivers them.
        if (this.fps == 60 || this.fps == 0) {
            this.interval = 0;
        } else {
            interval = 1000 / this.fps;
        }
    }

    public void setManualDispose(boolean manualDispose) {
        this.manualDispose = manualDispose;
    }

    /**
     * Only records the request on the render thread. The next frame that finds the runOnLoaded
     * queue empty performs it, and a newer request before then replaces the callback.
     */
    public void snapShot(final AsyncCallback<Bitmap> callback) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                PlayerView.this.callback = callback;
                needSnapshot = true;
            }
        });
    }

    /**
     * Queues a change item rather than calling native code directly. It is applied on the next
     * frame and replayed on each new surface.
     */
    public void setFileSystem(IFileSystem mIFileSystem) {
        RegisterFileSystemRunnable r = new RegisterFileSystemRunnable(this, mIFileSystem);

        ServiceChangeItem mItem = new ServiceChangeItem();
        mItem.mItemObject = mIFileSystem;
        mItem.mItemRunnable = r;

        synchronized (mRegisterItemLock) {
            mServiceChangeItems.add(mItem);
        }
    }

    /**
     * Native registration happens on the next frame, where the returned id is stored on the node.
     */
    public void addPostRenderNode(IRenderNode iRenderNode) {
        AddPostRenderCallback renderCallback = new AddPostRenderCallback(this, iRenderNode);

        ServiceChangeItem mItem = new ServiceChangeItem();
        mItem.mItemObject = iRenderNode;
        mItem.mItemRunnable = renderCallback;

        synchronized (mRegisterItemLock) {
            mServiceChangeItems.add(mItem);
        }
    }

    /**
     * Adds a remove item rather than deleting the add item. The frame loop pairs them by node
     * reference and drops both.
     */
    public void removePostRenderNode(IRenderNode iRenderNode) {
        RemovePostRenderCallback removeCallback = new RemovePostRenderCallback(this, iRenderNode);

        ServiceChangeItem mItem = new ServiceChangeItem();
        mItem.mItemObject = iRenderNode;
        mItem.mItemRunnable = removeCallback;

        synchronized (mRegisterItemLock) {
            mServiceChangeItems.add(mItem);
        }
    }

    /**
     * Deferred call to native setFileSystemImpl, run on the render thread from the change list.
     */
    static class RegisterFileSystemRunnable implements Runnable {
        private PlayerView mPlayerView = null;        //immutable
        private IFileSystem mFileSystem = null;

        public RegisterFileSystemRunnable(PlayerView mPlayerView, IFileSystem mFileSystem) {
            this.mPlayerView = mPlayerView;
            this.mFileSystem = mFileSystem;
        }

        @Override
        public void run() {
            this.mPlayerView.setFileSystemImpl(this.mFileSystem);
        }
    }

    /**
     * Registers the node natively and stores the returned id on it for a later removal.
     */
    static class AddPostRenderCallback implements Runnable {
        private PlayerView mPlayerView = null;
        private IRenderNode mRenderNode = null;

        public AddPostRenderCallback(PlayerView mView, IRenderNode iRenderNode) {
            this.mPlayerView = mView;
            this.mRenderNode = iRenderNode;
        }

        @Override
        public void run() {
            int callbackId = this.mPlayerView.onAddPostRenderCallback(this.mRenderNode);
            this.mRenderNode.setCallbackId(callbackId);
        }
    }

    /**
     * Unregisters a node by the id stored when it was added.
     */
    static class RemovePostRenderCallback implements Runnable {
        private PlayerView mPlayerView = null;        //immutable
        private IRenderNode mRenderNode = null;

        public RemovePostRenderCallback(PlayerView mPlayerView, IRenderNode mRenderNode) {
            this.mPlayerView = mPlayerView;
            this.mRenderNode = mRenderNode;
        }

        @Override
        public void run() {
            // An id of -1 is logged as an unregistered node and nothing is removed natively.
            if (this.mRenderNode.getCallbackId() == -1) {
                Log.e("GarreTix", "RenderNode not registered");
                return;
            }

            this.mPlayerView.onRemovePostRenderCallback(this.mRenderNode.getCallbackId());
            // Clearing the node means a second run of this item, such as a replay on a new
            // surface, throws instead of removing again.
            this.mRenderNode = null;
        }
    }

    /**
     * Read once by initialize to set the config chooser flags.
     */
    public class PlayerViewOption {
        public boolean enableMSAA = true;
        public boolean enableTransparent = false;
    }

    /**
     * Lifecycle of a change item. It starts as toAdd, becomes added once run, and becomes removed
     * when paired with its counterpart; removed items are pruned in the same frame.
     */
    class ServiceItemStatus {
        public static final int toAdd = 3;
        public static final int added = 1;
        public static final int removed = 2;
    }

    /*
        注意：service的add与remove是必须要配对的；
                service加入到PlayView之中后，在回调未remove之前，service将一直存在于PlayView中；
                Service将持有callbackId (IRenderNode中的getCallbackId())；
        移除时找到成对的 "RemoveRunnable/AddRunnable"，一并移除；
    */
    class ServiceChangeItem {
        /**
         * The node or file system the item acts on. Pairing compares it by reference.
         */
        public Object mItemObject = null;
        public Runnable mItemRunnable = null;
        public int status = ServiceItemStatus.toAdd;
    }

    /**
     * One pointer sample passed to native code. Positions are normalized to the view. The gesture
     * calls reuse pressure to carry a scale factor or an angle.
     */
    class TouchMoveFinger {
        public int fingerId;
        public float x;
        public float y;
        public float xPrevious;
        public float yPrevious;
        public float pressure;

        private TouchMoveFinger() {
        }
    }

    /**
     * Sends the pinch scale relative to the finger span at gesture start, carried in the pressure
     * field of two identical entries.
     */
    public class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        private float firstScalePixel = 0;        //第一次放缩距离
        private float preScale = 1.0f;            //前一次放缩的总比例
        private float curScale = 1.0f;

        /**
         * Small moves are rejected. Returning false leaves the detector's previous span unchanged,
         * so movement accumulates. For example, with a starting span of 400 px, a span of 410
         * gives s 0.025 and is dropped; at 420, s reaches 0.05 and scale 1.05 is sent.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float span = detector.getCurrentSpan();
            float preSpan = detector.getPreviousSpan();
            float delta = span - preSpan;
            float s = delta / (this.firstScalePixel);
            if (Math.abs(s) < 0.05) {
                return false;
            }

            // Absolute scale against the starting span, not an increment from the last event.
            curScale = span / this.firstScalePixel;

            final TouchMoveFinger[] fingers = new TouchMoveFinger[2];

            TouchMoveFinger finger0 = new TouchMoveFinger();
            finger0.fingerId = 0;
            finger0.x = 0;
            finger0.y = 0;
            finger0.xPrevious = 0;
            finger0.yPrevious = 0;
            finger0.pressure = curScale;    //用pressure存放总的缩放系数

            fingers[0] = finger0;

            TouchMoveFinger finger1 = new TouchMoveFinger();
            finger1.fingerId = 1;
            finger1.x = 0;
            finger1.y = 0;
            finger1.xPrevious = 0;
            finger1.yPrevious = 0;
            finger1.pressure = curScale;

            fingers[1] = finger1;
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    onTwoFingerPinch(fingers);
                }
            });
            this.preScale = curScale;
            return true;
        }

        /**
         * Records the starting span and sends scale 1.0, so native code sees the gesture begin at
         * unit scale.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            this.firstScalePixel = detector.getCurrentSpan();

            this.curScale = 1.0f;
            this.preScale = 1.0f;

            final TouchMoveFinger[] fingers = new TouchMoveFinger[2];
            TouchMoveFinger finger0 = new TouchMoveFinger();
            finger0.fingerId = 0;
            finger0.x = 0;
            finger0.y = 0;
            finger0.xPrevious = 0;
            finger0.yPrevious = 0;
            finger0.pressure = curScale;

            fingers[0] = finger0;

            TouchMoveFinger finger1 = new TouchMoveFinger();
            finger1.fingerId = 1;
            finger1.x = 0;
            finger1.y = 0;
            finger1.xPrevious = 0;
            finger1.yPrevious = 0;
            finger1.pressure = curScale;

            fingers[1] = finger1;
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    onTwoFingerPinch(fingers);
                }
            });
            return true;
        }

        /**
         * Only stores the last scale; no end call reaches native code.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            this.preScale = this.curScale;
        }

    }

    /**
     * Sends the rotation angle from the detector in the pressure field of two identical entries.
     */
    public class RotateGestureListener implements RotateGestureDetector.OnRotateGestureListener {

        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            float ratio = detector.getRotationCurRadian(); //计算出来的是弧度
            // Updates whose angle change is under 0.05 radians are dropped with false.
            if (Math.abs(detector.getRotationRadianDelta()) < 0.05) {
                return false;
            }

            final TouchMoveFinger[] fingers = new TouchMoveFinger[2];

            TouchMoveFinger finger0 = new TouchMoveFinger();
            finger0.fingerId = 0;
            finger0.x = 0;
            finger0.y = 0;
            finger0.xPrevious = 0;
            finger0.yPrevious = 0;
            finger0.pressure = ratio;

            fingers[0] = finger0;

            TouchMoveFinger finger1 = new TouchMoveFinger();
            finger1.fingerId = 1;
            finger1.x = 0;
            finger1.y = 0;
            finger1.xPrevious = 0;
            finger1.yPrevious = 0;
            finger1.pressure = ratio;
            fingers[1] = finger1;

            queueEvent(new Runnable() {
                @Override
                public void run() {
                    onTwoFingerRotate(fingers);
                }
            });
            return true;
        }

        @Override
        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        @Override
        public void onRotateEnd(RotateGestureDetector detector) {
        }
    }

    // 平移：x/y 为焦点相对 view 尺寸的归一化坐标，prevX/prevY 为上一次的焦点
    public class MoveGestureListener implements MoveGestureDetector.OnMoveGestureListener {
        /**
         * Focus point of the previous move in view fractions. onMoveBegin seeds it, so the first
         * pan delta is measured from the gesture's start point.
         */
        private float prevX = 0;
        private float prevY = 0;

        @Override
        public boolean onMove(MoveGestureDetector detector) {
            int fingerN = detector.getFingerNumber();
            // Divides by the size saved in the touch listener, which is up to date because that
            // listener runs before the detector.
            float x = detector.getFocusX() / view_width;
            float y = detector.getFocusY() / view_height;

            final TouchMoveFinger[] fingers = new TouchMoveFinger[2];

            TouchMoveFinger finger0 = new TouchMoveFinger();
            finger0.fingerId = 0;
            finger0.x = x;
            finger0.y = y;
            finger0.xPrevious = prevX;
            finger0.yPrevious = prevY;
            finger0.pressure = 0;
            fingers[0] = finger0;

            TouchMoveFinger finger1 = new TouchMoveFinger();
            finger1.fingerId = 1;
            finger1.x = x;
            finger1.y = y;
            finger1.xPrevious = prevX;
            finger1.yPrevious = prevY;
            finger1.pressure = 0;
            fingers[1] = finger1;

            // Native code learns whether the pan used one finger or more. Both array entries hold
            // the same focus and previous focus.
            if (fingerN > 1) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        onFingerPan(2, fingers);
                    }
                });
            } else {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        onFingerPan(1, fingers);
                    }
                });
            }
            prevX = x;
            prevY = y;
            return true;
        }

        /**
         * Only seeds the previous focus. No native call is made until the first move.
         */
        @Override
        public boolean onMoveBegin(MoveGestureDetector detector) {
            float x = detector.getFocusX() / view_width;
            float y = detector.getFocusY() / view_height;

            prevX = x;
            prevY = y;
            return true;
        }

        /**
         * No native end call is made for a pan.
         */
        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
        }
    }
}
