/*
 * Draws a scan prompt around a centre placed 20 dp above the middle of the view. A regular hexagon
 * is cleared to transparent, and short white strokes mark its six corners. A logo bitmap is
 * centred in it, with two lines of text below. initPaints sets up the paints, dp sizes and a
 * hardware layer in every constructor, and onDraw builds each part from the centre.
 */
package com.iflytek.aisched.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.iflytek.aisched.R;

public class HexagonView extends View {

    private Paint strokePaint; // 绘制线的画笔
    private Paint textPaint;  // 文字画笔
    private Paint bgPaint;    // 背景画笔
    private Paint clearPaint;
    private PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);


    private int radius; // 六边形半径

    /**
     * 每条线的留空
     */
    private int lineOffset;
    private int logoSize;


    public HexagonView(Context context) {
        super(context);
        initPaints();
    }

    public HexagonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public HexagonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * 角度的 sin 值
     */
    private double sinDegrees(int degrees) {
        return Math.sin(degrees * Math.PI / 180);
    }

    private void initPaints() {

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(toPx(3));
        strokePaint.setColor(Color.WHITE);
        strokePaint.setAntiAlias(true);

        clearPaint = new Paint();
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setAntiAlias(true);
        // 清除模式
        clearPaint.setXfermode(clearMode);


        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(Color.TRANSPARENT);
        bgPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setStrokeWidth(5);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(40);
        textPaint.setColor(Color.WHITE);

        radius = toPx(140); // 六边形半径
        lineOffset = toPx(20); // 每条线的留空
        logoSize = toPx(180); // logo 的宽度

        // A layer of its own makes the CLEAR transfer mode in onDraw erase pixels of this view,
        // including its background, not the window content beneath.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

    }

    /**
     * Rounds half away from zero: 3 dp at density 1.5 gives (int)(0.5 + 4.5) = 5 px, and -3 dp
     * gives (int)(-0.5 - 4.5) = -5 px.
     */
    private int toPx(int dip) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) ((dip >= 0 ? 1 : -1) * 0.5f + dip * density);
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        int centerX = getMeasuredWidth() / 2;
        int centerY = getMeasuredHeight() / 2 - toPx(20);

        // 绘制背景圆
        int radius = this.radius; // 六边形半径
        canvas.drawCircle(centerX, centerY, radius, bgPaint);

        // 擦除六边形内部区域
        for (int i = 0; i < 3; i++) {
            canvas.save();
            canvas.rotate(60 * i, centerX, centerY);
            int right = (int) (centerX + sinDegrees(30) * radius);
            int left = (int) (centerX - sinDegrees(30) * radius);
            int top = (int) (centerY - sinDegrees(60) * radius);
            int bottom = (int) (centerY + sinDegrees(60) * radius);
            RectF rectF = new RectF(left, top, right, bottom);
            canvas.drawRect(rectF, clearPaint);
            canvas.restore();
        }

        // 绘制六边形各角的短线
        for (int i = 0; i < 6; i++) {
            canvas.save();
            canvas.rotate(60 * i, centerX, centerY);

            int ySpace = (int) (radius * sinDegrees(60));

            int startX = centerX - radius / 2;
            int startY = centerY - ySpace;
            int stopX = startX + lineOffset;
            int stopY = startY;
            canvas.drawLine(startX - 3, startY, stopX, stopY, strokePaint);

            startX = centerX + radius / 2;
            startY = centerY - ySpace;
            stopX = startX - lineOffset;
            stopY = startY;
            canvas.drawLine(stopX, stopY, startX + 3, startY, strokePaint);

            canvas.restore();
        }

        // 绘制logo
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_ar_logo);
        float ratio = (float) logo.getWidth() / logo.getHeight();
        int height = (int) (logoSize / ratio);
        int left = centerX - logoSize / 2;
        int top = centerY - height / 2;
        canvas.drawBitmap(logo, new Rect(0, 0, logo.getWidth(), logo.getHeight()), new Rect(left, top, left + logoSize, top + height), null);

        // 绘制文本
        int textY = centerY + this.radius + toPx(27);
        canvas.drawText("扫描大会标识", centerX, textY, textPaint);
        canvas.drawText("召唤智能助手", centerX, textY + toPx(22), textPaint);

    }


}
