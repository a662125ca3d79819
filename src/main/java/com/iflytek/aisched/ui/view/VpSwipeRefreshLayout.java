/*
 * A SwipeRefreshLayout that stops intercepting for the rest of a gesture once the finger has moved
 * horizontally past the touch slop and farther than vertically. Such drags are left to children
 * such as a horizontal pager, and all other events go through the normal refresh interception.
 */
package com.iflytek.aisched.ui.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 解决ViewPager与SwipeRefreshLayout滑动冲突问题
 */

public class VpSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * 最小滑动距离
     */
    private final int touchSlop;

    /**
     * 是否为水平滑动
     */
    private boolean isHorizontalSwipe;

    private float downY;
    private float downX;

    public VpSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // There is no break here: a down records the start point and then, like up and cancel,
            // clears the horizontal flag for the new gesture.
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downX = ev.getX();
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isHorizontalSwipe = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // 如果处理的是水平滑动，那么刷新控件不处理事件
                if (isHorizontalSwipe) {
                    return false;
                }
                float moveY = ev.getY();
                float moveX = ev.getX();

                float dx = Math.abs(moveX - downX);
                float dy = Math.abs(moveY - downY);

                // With touchSlop 16, a move of dx 20, dy 10 counts as horizontal, while dx 20, dy
                // 25 goes on to super.
                if (dx > touchSlop && dx > dy) {
                    isHorizontalSwipe = true;
                    return false;
                }

        }
        return super.onInterceptTouchEvent(ev);
    }
}
