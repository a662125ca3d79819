/*
 * Tracks the centroid of every pointer on each touch event and drives the listener through begin,
 * move and end. mInProgress is the only state carried between calls: onMoveBegin's return sets it,
 * and any lift or cancel clears it.
 */
package multitouch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Pan by the focus point, the mean position of the fingers down.
 */
public class MoveGestureDetector {

    public interface OnMoveGestureListener {
        boolean onMove(MoveGestureDetector detector);

        boolean onMoveBegin(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    private final OnMoveGestureListener mListener;
    private boolean mInProgress;
    private float mFocusX;
    private float mFocusY;
    private int mFingerNumber;

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Lifting any finger ends the gesture, not only the last one. The next event that still
        // has fingers down starts a new gesture through onMoveBegin, so the jump in focus when a
        // finger leaves is never reported as a move.
        if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            if (mInProgress) {
                mListener.onMoveEnd(this);
                mInProgress = false;
            }
            return true;
        }
        mFingerNumber = event.getPointerCount();
        float sumX = 0;
        float sumY = 0;
        // For example, two pointers at x 100 and x 300 give a focus x of 200.
        for (int i = 0; i < mFingerNumber; i++) {
            sumX += event.getX(i);
            sumY += event.getY(i);
        }
        mFocusX = sumX / mFingerNumber;
        mFocusY = sumY / mFingerNumber;
        // Begin fires on the first event that is not a lift, ACTION_DOWN included. If the listener
        // returns false, the next event asks again.
        if (!mInProgress) {
            mInProgress = mListener.onMoveBegin(this);
            return mInProgress;
        }
        // Once in progress, only ACTION_MOVE reaches onMove, so ACTION_POINTER_DOWN just updates
        // the focus and finger count.
        if (action == MotionEvent.ACTION_MOVE) {
            return mListener.onMove(this);
        }
        return true;
    }

    public float getFocusX() {
        return mFocusX;
    }

    public float getFocusY() {
        return mFocusY;
    }

    public int getFingerNumber() {
        return mFingerNumber;
    }
}
