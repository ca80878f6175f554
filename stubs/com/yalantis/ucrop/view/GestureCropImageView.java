// Stand-in for the uCrop image-cropping library (not served): the image under the crop frame, moved by pan, pinch and rotation.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class GestureCropImageView extends TransformImageView {
    private OverlayView overlay;
    private float targetAspectRatio;
    private float maxScaleMultiplier = 10f;
    private float minScale = 1f;
    private boolean rotateEnabled = true;
    private boolean scaleEnabled = true;
    private int maxBitmapSize;
    private long wrapAnimDuration;
    private boolean placed;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector panDetector;

    public GestureCropImageView(Context context) {
        this(context, null);
    }

    public GestureCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (scaleEnabled) {
                    float factor = detector.getScaleFactor();
                    factor = Math.min(factor, minScale * maxScaleMultiplier / getCurrentScale());
                    postScale(factor, detector.getFocusX(), detector.getFocusY());
                }
                return true;
            }
        });
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                currentMatrix.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }
        });
    }

    void setOverlay(OverlayView overlay) {
        this.overlay = overlay;
    }

    public void setMaxBitmapSize(int size) {
        maxBitmapSize = size;
    }

    public void setMaxScaleMultiplier(float multiplier) {
        maxScaleMultiplier = multiplier;
    }

    public void setImageToWrapCropBoundsAnimDuration(long duration) {
        wrapAnimDuration = duration;
    }

    public void setRotateEnabled(boolean enabled) {
        rotateEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    /** Width / height of the crop frame; 0 keeps the image's own proportions. */
    public void setTargetAspectRatio(float ratio) {
        targetAspectRatio = ratio;
        if (placed) {
            layoutCropRect();
            setImageToWrapCropBounds();
        }
    }

    public RectF getCropRect() {
        return new RectF(overlay.cropRect);
    }

    /** Turns the image about the centre of the crop frame. */
    public void postRotate(float degrees) {
        postRotate(degrees, overlay.cropRect.centerX(), overlay.cropRect.centerY());
    }

    /** Wraps at once; no animation is kept running. */
    public void cancelAllAnimations() {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (bitmap != null && getWidth() > 0 && (changed || !placed)) {
            layoutCropRect();
            RectF crop = overlay.cropRect;
            float scale = Math.max(crop.width() / bitmap.getWidth(), crop.height() / bitmap.getHeight());
            minScale = scale;
            currentMatrix.setScale(scale, scale);
            currentMatrix.postTranslate(crop.centerX() - bitmap.getWidth() * scale / 2f,
                    crop.centerY() - bitmap.getHeight() * scale / 2f);
            applyMatrix();
            placed = true;
            if (listener != null) {
                listener.onLoadComplete();
            }
        }
    }

    /** The largest frame of the target proportions, centred in the view with a small margin. */
    private void layoutCropRect() {
        float ratio = targetAspectRatio > 0 ? targetAspectRatio : (float) bitmap.getWidth() / bitmap.getHeight();
        float margin = Math.min(getWidth(), getHeight()) * 0.05f;
        float w = getWidth() - 2 * margin;
        float h = getHeight() - 2 * margin;
        if (w / h > ratio) {
            w = h * ratio;
        } else {
            h = w / ratio;
        }
        overlay.setCropRect(new RectF((getWidth() - w) / 2f, (getHeight() - h) / 2f, (getWidth() + w) / 2f, (getHeight() + h) / 2f));
    }

    /** Scales and moves the image so that it covers the whole crop frame. */
    public void setImageToWrapCropBounds() {
        if (bitmap == null || overlay == null || !placed) {
            return;
        }
        RectF crop = overlay.cropRect;
        RectF inImage = cropInImage();
        float factor = Math.max(inImage.width() / bitmap.getWidth(), inImage.height() / bitmap.getHeight());
        if (factor > 1f) {
            postScale(factor, crop.centerX(), crop.centerY());
            inImage = cropInImage();
        }
        float sx = inImage.left < 0 ? inImage.left : Math.max(0, inImage.right - bitmap.getWidth());
        float sy = inImage.top < 0 ? inImage.top : Math.max(0, inImage.bottom - bitmap.getHeight());
        float[] shift = {sx, sy};
        currentMatrix.mapVectors(shift);
        currentMatrix.postTranslate(shift[0], shift[1]);
        applyMatrix();
    }

    /** The crop frame's bounds in image pixels. */
    private RectF cropInImage() {
        Matrix inverse = new Matrix();
        currentMatrix.invert(inverse);
        RectF rect = new RectF();
        inverse.mapRect(rect, overlay.cropRect);
        return rect;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            panDetector.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setImageToWrapCropBounds();
        }
        return true;
    }
}
