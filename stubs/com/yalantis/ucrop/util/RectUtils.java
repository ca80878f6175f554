// Stand-in for the uCrop image-cropping library (not served): rectangle helpers.
package com.yalantis.ucrop.util;

import android.graphics.Matrix;
import android.graphics.RectF;

public final class RectUtils {
    private RectUtils() {
    }

    /** The bounds of the rect turned by the angle about the origin, as a rotated view turns it. */
    public static RectF rotateRect(RectF rect, int degrees) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        RectF rotated = new RectF();
        matrix.mapRect(rotated, rect);
        return rotated;
    }
}
