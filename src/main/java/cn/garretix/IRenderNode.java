/*
 * Base for render callbacks: subclasses implement onRender, and an integer callback id, -1 until
 * set, is stored alongside.
 */
package cn.garretix;

public abstract class IRenderNode {
    private int mCallbacId = -1;
    public final int getCallbackId() {
        return mCallbacId;
    }
    public void setCallbackId(int id) {
        mCallbacId = id;
    }
    public abstract void onRender(int viewportX, int viewportY, int i);
}
