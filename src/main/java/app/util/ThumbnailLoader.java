/*
 * Decodes an image file into a bitmap scaled down to near a requested size, then turns it by a
 * given rotation or, when none is given, by the file's EXIF orientation. decode first reads only
 * the image bounds, works out a power-of-two sample size from them, then decodes the pixels with
 * that size. saveBitmap is a separate static helper that writes a bitmap to a path in a format
 * picked from the file name.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

public class ThumbnailLoader {
    private Bitmap result;
    private String path;
    private int reqWidth;
    private int reqHeight;
    private int rotation;

    public ThumbnailLoader(String path, int reqWidth, int reqHeight, int rotation) {
        this.path = path;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
        this.rotation = rotation;
    }

    /**
     * Halves both sides until each fits the request; for 4000x3000 and a 1000x1000 request it goes
     * 2000x1500 (2), then 1000x750 (4), and returns 4.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;

        int inSampleSize = 1;

        // Both sides must fit, so the larger overshoot decides how many halvings are done.
        while (true) {
            if (width > reqWidth || height > reqHeight) {
                width /=2;
                height /=2;
                inSampleSize *= 2;
            }
            else {
                break;
            }
        }

        return inSampleSize;
    }

    private Bitmap rotateByExif(Bitmap bitmap) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing orientation tag reads as 1, which leaves the bitmap as it is.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

            Matrix matrix = new Matrix();
            // Orientation codes 6, 3 and 8 map to turns of 90, 180 and 270 degrees; any other code
            // returns the bitmap unchanged.
            if (orientation == 6) {
                matrix.postRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            else if (orientation == 3) {
                matrix.postRotate(180);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            else if (orientation == 8) {
                matrix.postRotate(270);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }
        catch (Exception e) {
            Utils.logThrowable(e);
        }

        return bitmap;
    }

    /**
     * Only 90, 180 and 270 turn the bitmap; other values return it as it came in.
     */
    private Bitmap rotate(Bitmap bitmap, int rotate) {
        try {
            Matrix matrix = new Matrix();
            if (rotate == 180) {
                matrix.postRotate(180);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            else if (rotate == 90) {
                matrix.postRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            else if (rotate == 270) {
                matrix.postRotate(270);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }
        catch (Exception e) {
            Utils.logThrowable(e);
        }

        return bitmap;
    }

    /**
     * Creates missing parent folders first, then returns whether compress reported success; an
     * exception is logged and gives false.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        FileOutputStream fileOutputStream = null;
        boolean result = false;

        String name = FilenameUtils.getName(path);

        try {
            File f = new File(path);

            String parent = f.getParent();

            if (parent != null) {
                try {
                    f.getParentFile().mkdirs();
                } catch (Exception e) {
                }
            }

            fileOutputStream = new FileOutputStream(f);

            Bitmap.CompressFormat format;
            // The format follows the file name, and anything not PNG or WebP is written as JPEG.
            if (Utils.isPng(name)) {
                format = Bitmap.CompressFormat.PNG;
            } else if (Utils.isWebp(name)) {
                format = Bitmap.CompressFormat.WEBP;
            } else {
                format = Bitmap.CompressFormat.JPEG;
            }

            // Quality 80 is passed for every format.
            result = bitmap.compress(format, 80, fileOutputStream);
        }
        catch (Exception e) {
           Utils.logThrowable(e);
        }
        finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
                catch (IOException e) {
                    Utils.logThrowable(e);
                }
            }
        }

        return result;
    }

    /**
     * Returns null when decoding throws, and resets result first so an earlier call's bitmap is
     * never returned.
     */
    public Bitmap decode() {
        result = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set this call only fills outWidth and outHeight in options
            // and allocates no pixels.
            BitmapFactory.decodeFile(path, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeFile(path, options);

            // A positive rotation from the caller takes the place of the EXIF orientation; zero or
            // less falls back to EXIF.
            if (rotation > 0) {
                result = rotate(bitmap, rotation);
            }
            else {
                result = rotateByExif(bitmap);
            }
        }
        catch (Exception e) {
            Utils.logThrowable(e);
        }
        catch (Error e) {
            Utils.logFatal(e);
        }

        return result;
    }
}
