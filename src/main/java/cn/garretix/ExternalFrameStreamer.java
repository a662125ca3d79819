/*
 * Frame streamer fed by the caller rather than by a device: input(Image) pushes images, peek()
 * returns a Frame, and start, stop and the camera-parameter accessors are all native.
 */
package cn.garretix;

public class ExternalFrameStreamer extends FrameStreamer {
    /**
     * The handle from the static _ctor() goes to the FrameStreamer constructor with a null
     * RefBase.
     */
    public ExternalFrameStreamer() { super(_ctor(), null); }
    protected ExternalFrameStreamer(long cthiz, RefBase __native_ref__) { super(cthiz, __native_ref__); }

    private static native long _ctor();
    public native boolean input(Image image);
    public native Frame peek();
    public native CameraParameters cameraParameters();
    public native void setCameraParameters(CameraParameters parameters);
    public native boolean start();
    public native boolean stop();
}
