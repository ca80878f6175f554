// Stand-in for the uCrop image-cropping library (not served): a wheel of ticks scrolled sideways.
package com.yalantis.ucrop.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HorizontalProgressWheelView extends View {
    public interface ScrollingListener {
        void onScrollStart();

        void onScroll(float delta, float totalDistance);

        void onScrollEnd();
    }

    private ScrollingListener listener;
    private float lastX;
    private float totalDistance;
    private final Paint tick = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HorizontalProgressWheelView(Context context) {
        this(context, null);
    }

    public HorizontalProgressWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tick.setColor(Color.LTGRAY);
        tick.setStrokeWidth(2f);
    }

    public void setScrollingListener(ScrollingListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                if (listener != null) listener.onScrollStart();
                break;
            case MotionEvent.ACTION_MOVE:
                float delta = lastX - event.getX();
                lastX = event.getX();
                if (delta != 0) {
                    totalDistance += delta;
                    invalidate();
                    if (listener != null) listener.onScroll(delta, totalDistance);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onScrollEnd();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float spacing = 10 * getResources().getDisplayMetrics().density;
        float offset = -(totalDistance % spacing);
        for (float x = offset; x < getWidth(); x += spacing) {
            canvas.drawLine(x, getHeight() / 4f, x, getHeight() * 3 / 4f, tick);
        }
    }
}
