// Stand-in for the uCrop image-cropping library (not served): copies EXIF data to a saved image.
package com.yalantis.ucrop.util;

import androidx.exifinterface.media.ExifInterface;

public final class ImageHeaderParser {
    private static final String[] TAGS = {
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_OFFSET_TIME, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
            ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_FLASH, ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_PROCESSING_METHOD,
            ExifInterface.TAG_IMAGE_DESCRIPTION, ExifInterface.TAG_ARTIST, ExifInterface.TAG_COPYRIGHT,
            ExifInterface.TAG_SOFTWARE,
    };

    private ImageHeaderParser() {
    }

    /**
     * Writes the original's descriptive tags and the new size into the saved image. The pixels are
     * already upright, so the orientation is not copied. Failures are ignored.
     */
    public static void copyExif(ExifInterface original, int width, int height, String imageOutputPath) {
        try {
            ExifInterface target = new ExifInterface(imageOutputPath);
            for (String tag : TAGS) {
                String value = original.getAttribute(tag);
                if (value != null) {
                    target.setAttribute(tag, value);
                }
            }
            target.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(width));
            target.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(height));
            target.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            target.saveAttributes();
        } catch (Exception ignored) {
        }
    }
}
