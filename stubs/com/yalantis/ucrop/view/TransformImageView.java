// Stand-in for the uCrop image-cropping library (not served): an image view placed by a matrix (scale, angle, offset).
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TransformImageView extends ImageView {
    public interface TransformImageListener {
        void onLoadComplete();

        void onLoadFailure(Exception e);

        void onRotate(float currentAngle);

        void onScale(float currentScale);
    }

    protected final Matrix currentMatrix = new Matrix();
    protected Bitmap bitmap;
    protected TransformImageListener listener;

    public TransformImageView(Context context) {
        this(context, null);
    }

    public TransformImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setTransformImageListener(TransformImageListener listener) {
        this.listener = listener;
    }

    public void setImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
        if (bitmap == null && listener != null) {
            listener.onLoadFailure(new IllegalArgumentException("No image"));
        }
    }

    /** View pixels per image pixel. */
    public float getCurrentScale() {
        float[] v = new float[9];
        currentMatrix.getValues(v);
        return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
    }

    /** Rotation of the image in degrees. */
    public float getCurrentAngle() {
        float[] v = new float[9];
        currentMatrix.getValues(v);
        return (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
    }

    /** Bounds of the shown (possibly rotated) image in view coordinates. */
    public RectF getCurrentImageRect() {
        RectF rect = new RectF();
        if (bitmap != null) {
            currentMatrix.mapRect(rect, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        }
        return rect;
    }

    protected void applyMatrix() {
        setImageMatrix(new Matrix(currentMatrix));
    }

    protected void postScale(float factor, float px, float py) {
        currentMatrix.postScale(factor, factor, px, py);
        applyMatrix();
        if (listener != null) {
            listener.onScale(getCurrentScale());
        }
    }

    protected void postRotate(float degrees, float px, float py) {
        currentMatrix.postRotate(degrees, px, py);
        applyMatrix();
        if (listener != null) {
            listener.onRotate(getCurrentAngle());
        }
    }
}
