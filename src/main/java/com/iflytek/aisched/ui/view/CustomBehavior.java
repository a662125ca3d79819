/*
 * An AppBarLayout behavior that puts its own OverScroller into the private mScroller field of the
 * class two levels above it, by reflection. It then stops any fling still running on that scroller
 * whenever a nested pre-scroll arrives, so a new drag from a scrolling child starts from rest.
 * Only the attribute constructor installs the scroller; with the no-argument constructor the field
 * stays null and the abort is skipped.
 */
package com.iflytek.aisched.ui.view;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.lang.reflect.Field;

/**
 * description: 在嵌套预滚动开始时停止 AppBarLayout 惯性滑动的 AppBarLayout.Behavior
 */
public class CustomBehavior extends AppBarLayout.Behavior {

    private OverScroller scroller;

    public CustomBehavior() {
        super();
    }

    public CustomBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller(context);
    }

    /**
     * Returns at once if a scroller already exists. The scroller is assigned before the reflective
     * lookup, so this field keeps it even when the lookup throws.
     */
    private void initScroller(Context context) {
        if (scroller != null) {
            return;
        }
        scroller = new OverScroller(context);
        try {
            //获取父类的父类中的mScroller属性
            Field field = getClass().getSuperclass().getSuperclass().getDeclaredField("mScroller");
            field.setAccessible(true);
            //设置mScroller属性的新值
            field.set(this, scroller);
        } catch (Exception e) {
        }
    }


    @Override
    public void onNestedPreScroll(CoordinatorLayout parent, AppBarLayout child, View target, int dx, int dy, int[] consumed, int type) {
        // computeScrollOffset is true while the scroller's animation has not finished, so only a
        // running fling is aborted.
        if (scroller != null && scroller.computeScrollOffset()) {
            scroller.abortAnimation();
        }
        super.onNestedPreScroll(parent, child, target, dx, dy, consumed, type);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
        // 获取触摸事件；
        ev.getActionMasked();
        return super.onInterceptTouchEvent(parent, child, ev);
    }

}
