package cn.garretix;

/**
 * Holds the handle of a native frame streamer and the native object it keeps alive.
 */
public class FrameStreamer extends RefBase {
    protected long cdata_;
    protected RefBase __native_ref__;

    protected FrameStreamer(long cthiz, RefBase __native_ref__) {
        this.cdata_ = cthiz;
        this.__native_ref__ = __native_ref__;
    }
}
