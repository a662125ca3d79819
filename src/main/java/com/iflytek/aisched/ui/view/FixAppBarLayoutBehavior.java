/*
 * An AppBarLayout behavior that, when a touch goes down on the app bar, reads the private
 * mScroller field of the class two levels above by reflection and aborts its animation. Normal
 * interception then runs, so a new touch stops any fling in progress. The field is looked up again
 * on every down event rather than cached.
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
 * description: 按下时停止 AppBarLayout.Behavior 的惯性滑动
 */
public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {

    public FixAppBarLayoutBehavior() {
        super();
    }

    public FixAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Looks the field up two superclasses above the runtime class of the given object, so it
     * depends on that hierarchy depth. Any failure prints the stack trace and yields null.
     */
    private Object getPrivateField(Object cls, String fieldName) {
        try {
            //获取对象父类的父类中指定名称的属性
            Field dragCallbackField = cls.getClass().getSuperclass().getSuperclass().getDeclaredField(fieldName);
            //设置此私有字段可改
            dragCallbackField.setAccessible(true);
            //获取当前实例化的对象内的该属性
            return dragCallbackField.get(cls);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            Object object = getPrivateField(this, "mScroller");
            if (null != object && object instanceof OverScroller) {
                OverScroller mScroller = (OverScroller) object;
                mScroller.abortAnimation();
            }
        }
        return super.onInterceptTouchEvent(parent, child, ev);
    }
}
