// Stand-in for the uCrop image-cropping library (not served): the crop frame drawn over the image; corners drag in freestyle mode.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class OverlayView extends View {
    final RectF cropRect = new RectF();
    Runnable onCropRectChanged;
    private int freestyleCropMode;
    private int dragCorner = -1;
    private final Paint dim = new Paint();
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OverlayView(Context context) {
        this(context, null);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dim.setColor(0x8C000000);
        line.setColor(Color.WHITE);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2f);
    }

    /** 1: the frame's corners can be dragged; 0: the frame is fixed. */
    public void setFreestyleCropMode(int mode) {
        freestyleCropMode = mode;
    }

    void setCropRect(RectF rect) {
        cropRect.set(rect);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        outside.addRect(cropRect, Path.Direction.CW);
        canvas.drawPath(outside, dim);
        canvas.drawRect(cropRect, line);
        for (int i = 1; i < 3; i++) {
            float x = cropRect.left + cropRect.width() * i / 3f;
            float y = cropRect.top + cropRect.height() * i / 3f;
            canvas.drawLine(x, cropRect.top, x, cropRect.bottom, line);
            canvas.drawLine(cropRect.left, y, cropRect.right, y, line);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (freestyleCropMode != 1) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        float touch = 48 * getResources().getDisplayMetrics().density;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] corners = {cropRect.left, cropRect.top, cropRect.right, cropRect.top,
                        cropRect.right, cropRect.bottom, cropRect.left, cropRect.bottom};
                dragCorner = -1;
                for (int i = 0; i < 4; i++) {
                    if (Math.hypot(x - corners[2 * i], y - corners[2 * i + 1]) < touch) {
                        dragCorner = i;
                    }
                }
                return dragCorner >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragCorner < 0) {
                    return false;
                }
                x = Math.max(0, Math.min(getWidth(), x));
                y = Math.max(0, Math.min(getHeight(), y));
                float min = touch;
                if (dragCorner == 0 || dragCorner == 3) cropRect.left = Math.min(x, cropRect.right - min);
                else cropRect.right = Math.max(x, cropRect.left + min);
                if (dragCorner == 0 || dragCorner == 1) cropRect.top = Math.min(y, cropRect.bottom - min);
                else cropRect.bottom = Math.max(y, cropRect.top + min);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean dragged = dragCorner >= 0;
                dragCorner = -1;
                if (dragged && onCropRectChanged != null) {
                    onCropRectChanged.run();
                }
                return dragged;
            default:
                return dragCorner >= 0;
        }
    }
}
