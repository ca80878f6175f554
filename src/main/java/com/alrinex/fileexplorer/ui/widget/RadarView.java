package com.alrinex.fileexplorer.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * A radar screen: rings and a rotating sweep. setDirection(1) turns clockwise, -1 counter-clockwise.
 */
public class RadarView extends View {
    private static final long FRAME_MS = 16;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int direction = 1;
    private float angle;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            angle = (angle + 3 * direction + 360) % 360;
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public RadarView(Context context) {
        this(context, null);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2);
        ringPaint.setColor(Color.argb(96, 255, 255, 255));
    }

    public void setDirection(int direction) {
        this.direction = direction >= 0 ? 1 : -1;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        post(tick);
    }

    public void stop() {
        running = false;
        removeCallbacks(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    /** The sweep's gradient depends only on the centre, so it is made once per size. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        sweepPaint.setShader(new SweepGradient(w / 2f, h / 2f,
                new int[]{Color.TRANSPARENT, Color.argb(128, 255, 255, 255)}, null));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        if (radius <= 0) {
            return;
        }
        for (int i = 1; i <= 4; i++) {
            canvas.drawCircle(cx, cy, radius * i / 4f, ringPaint);
        }
        if (running) {
            canvas.save();
            canvas.rotate(direction > 0 ? angle : angle + 180, cx, cy);
            if (direction < 0) {
                canvas.scale(-1, 1, cx, cy);
            }
            canvas.drawCircle(cx, cy, radius, sweepPaint);
            canvas.restore();
        }
    }
}
