/*
 * A FrameLayout that caps its own measured height. The constructors read an absolute limit and a
 * screen-fraction limit from XML, updateMaxHeight turns them into one pixel cap, and onMeasure
 * clamps the height spec to it before the normal frame measure. The cap is computed once at
 * construction from the screen height at that moment.
 */
package com.iflytek.aisched.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.iflytek.aisched.R;

/**
 * Display up to its maximum height.<br>
 * 最大高度子控件，可在xml中布局<br>
 * <pre>
 * mhv_maxHeight 最大高度<br>
 * mhv_maxHeightPerScreen 最大屏幕百分比
 * </pre>
 */
public class MaxHeightView extends FrameLayout {

    /**
     * Both stay 0 when their attribute is absent; 0 or less counts as not set.
     */
    private float heightRatio = 0;
    private float maxHeightValue = 0;

    private float maxHeight = 0;

    public MaxHeightView(Context context) {
        super(context);
        updateMaxHeight();
    }

    public MaxHeightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        updateMaxHeight();
    }

    public MaxHeightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        updateMaxHeight();
    }

    /**
     * 获取屏幕高度
     */
    private int getScreenHeight(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
    }

    /**
     * 更新最大高度
     */
    private void updateMaxHeight() {
        // For a 1920 px screen: nothing set gives 1152, ratio 0.5 alone gives 960, and 800 px
        // alone gives 800. Both set give min(800, 960) = 800.
        if (maxHeightValue <= 0 && heightRatio <= 0) {
            // 未配置最大值，默认屏幕高度的60%
            maxHeight = getScreenHeight(getContext()) * 0.6f;
        } else if (maxHeightValue <= 0 && heightRatio > 0) {
            // 使用了最大屏幕百分比
            maxHeight = getScreenHeight(getContext()) * heightRatio;
        } else if (maxHeightValue > 0 && heightRatio <= 0) {
            // 使用最大高度
            maxHeight = maxHeightValue;
        } else {
            // 最大高度 和 最大屏幕百分比都配置了，取较小的那个。
            maxHeight = Math.min(maxHeightValue, getScreenHeight(getContext()) * heightRatio);
        }
    }

    /**
     * 读取xml中设置的参数
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // getIndexCount covers only attributes actually present, so missing ones leave the fields
        // at 0. This must run before updateMaxHeight, which reads them.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightView);
        int count = a.getIndexCount();
        for (int i = 0; i < count; i++) {
            int index = a.getIndex(i);
            switch (index) {
                case R.styleable.MaxHeightView_mhv_maxHeightPerScreen:
                    heightRatio = a.getFloat(index, 0f);
                    break;
                case R.styleable.MaxHeightView_mhv_maxHeight:
                    maxHeightValue = a.getDimension(index, 0f);
                    break;
            }
        }
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        int specSize = MeasureSpec.getSize(heightMeasureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // 精确值
            // XML布局中固定 宽/高 度数值；或是 MATCH_PARENT
            if (!(specSize <= maxHeight)) {
                specSize = (int) maxHeight;
            }
        }
        // UNSPECIFIED turns into AT_MOST the cap so children measure within it, and the AT_MOST
        // clamp that follows finds nothing to change.
        if (specMode == MeasureSpec.UNSPECIFIED) {
            // 未指定宽高，使用最大值
            specSize = (int) maxHeight;
            specMode = MeasureSpec.AT_MOST;
        }

        // A parent's AT_MOST size smaller than the cap is kept, and only larger sizes are reduced:
        // AT_MOST 2000 with cap 1152 becomes AT_MOST 1152.
        if (specMode == MeasureSpec.AT_MOST) {
            // 最大值宽/高；或是 WRAP_CONTENT
            // 即使 WRAP_CONTENT ，但是计算结果会比最大值大时，则以最大值为准
            if (!(specSize <= maxHeight)) {
                specSize = (int) maxHeight;
            }
        }
        // The size is clamped and the mode kept, except that UNSPECIFIED becomes AT_MOST the limit;
        // for example, EXACTLY 1500 becomes EXACTLY 1152.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(specSize, specMode);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
}
