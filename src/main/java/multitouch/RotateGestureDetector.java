package multitouch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Two-finger rotation. The angle is that of the line between the first two pointers. Like
 * ScaleGestureDetector, the reference angle moves on only when onRotate returns true, so small
 * steps that the listener declines keep adding up.
 */
public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        boolean onRotate(RotateGestureDetector detector);

        boolean onRotateBegin(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    private final OnRotateGestureListener mListener;
    private boolean mInProgress;
    private float mPrevAngle;
    private float mAcceptedRadian;
    private float mDeltaRadian;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            if (mInProgress) {
                mListener.onRotateEnd(this);
                mInProgress = false;
            }
            return true;
        }
        if (event.getPointerCount() < 2) {
            return false;
        }
        float angle = (float) Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
        if (!mInProgress) {
            mPrevAngle = angle;
            mAcceptedRadian = 0;
            mDeltaRadian = 0;
            mInProgress = mListener.onRotateBegin(this);
            return mInProgress;
        }
        if (action != MotionEvent.ACTION_MOVE) {
            return true;
        }
        float delta = angle - mPrevAngle;
        // The shorter way round: crossing the -pi/pi seam is a small step, not a whole turn.
        if (delta > Math.PI) {
            delta -= 2 * Math.PI;
        } else if (delta < -Math.PI) {
            delta += 2 * Math.PI;
        }
        mDeltaRadian = delta;
        if (mListener.onRotate(this)) {
            mAcceptedRadian += delta;
            mPrevAngle = angle;
        }
        return true;
    }

    /**
     * Rotation since the gesture began, in radians.
     */
    public float getRotationCurRadian() {
        return mAcceptedRadian + mDeltaRadian;
    }

    /**
     * Rotation since the last accepted event, in radians.
     */
    public float getRotationRadianDelta() {
        return mDeltaRadian;
    }
}
