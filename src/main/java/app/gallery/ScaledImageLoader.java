/*
 * Produces display bitmaps for a single item from its local file, which is the item's own path for
 * local and MediaStore protocols and the cached copy otherwise. getScreenBitmap decodes a
 * downsampled copy limited by AppHelper.getImageMaxSize and corrects EXIF rotation. It stores the
 * result as a "_screen" file next to the cached path and reuses that file while it is newer than
 * the source. deleteScreenCache removes that file, and the static save helpers write bitmaps in a
 * format chosen from the file extension.
 */
package app.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import app.common.StorageProtocol;
import app.client.MetadataHelper;
import app.prefs.AppHelper;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;
import com.yalantis.ucrop.util.ImageHeaderParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class ScaledImageLoader {

    private final ServerInfo serverInfo;
    private final Metadata metadata;
    private final Context context;

    public ScaledImageLoader(Context context, ServerInfo serverInfo, Metadata metadata) {
        this.context = context;
        this.serverInfo  = serverInfo;
        this.metadata = metadata;
    }

    /**
     * Doubles the sample size until the halved dimensions fit both limits. For example, a
     * 4000x3000 image with a limit of 2048 becomes 2000x1500 after one halving, giving 2; an image
     * already within the limits gives 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw image size
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // Halve the dimensions until they fit the requested size
        while (width > reqWidth || height > reqHeight) {
            width /= 2;
            height /= 2;
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * The resolved cache metadata is computed on every call but is used only for protocols other
     * than local and MediaStore.
     */
    private File getLocalFile() {
        Metadata resolvedMetadata = MetadataHelper.getLocalMetadata(context, metadata, serverInfo, false);
        if (StorageProtocol.ProtocolTypeLocal.equals(serverInfo.getProtocol()) ||
                StorageProtocol.ProtocolTypeMediaStore.equals(serverInfo.getProtocol())) {
            return new File(metadata.getPath());
        } else {
            return new File(resolvedMetadata.getPath());
        }
    }

    /**
     * Appends a suffix after the full path, so ".../a.jpg" maps to ".../a.jpg_screen.jpg" and
     * keeps the original extension.
     */
    private String getScreenPath(Metadata screenMetadata) {
        String ext = FilenameUtils.getExtension(screenMetadata.getName());
        return screenMetadata.getPath() + "_screen." + ext;
    }

    /**
     * With options, a bounds-only pass first reads the image size, and a second pass decodes at
     * the computed sample size. Without options, the image is decoded at full resolution.
     */
    private Bitmap decodeBitmap(String path, BitmapFactory.Options options) {
        int maxSize = AppHelper.getImageMaxSize();
        Bitmap b = null;
        try {
            if (options != null) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                options.inSampleSize = calculateInSampleSize(options, maxSize, maxSize);
                options.inJustDecodeBounds = false;
                b = BitmapFactory.decodeFile(path, options);
            } else {
                b = BitmapFactory.decodeFile(path);
            }
            // Orientation is read from the source file. If reading it fails, the bitmap is kept
            // unrotated.
            try {
                ExifInterface exif = new ExifInterface(path);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                if (needsRotation(orientation)) {
                    b = rotateBitmap(b, orientation);
                }
            } catch(Exception ex) {
                Utils.logThrowable(ex);
            }
        } catch (OutOfMemoryError e) {
            Utils.logDebug(("====>>>> Out of memory"));
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }
        return b;
    }

    private boolean needsRotation(int orientation) {
        // These are the three orientation values that rotateBitmap matches against its ROTATE_90,
        // ROTATE_180 and ROTATE_270 constants.
        return orientation == 6 || orientation == 3 || orientation == 8;
    }

    /**
     * Returns null if the rotated copy cannot be created, so a rotation failure discards the image
     * instead of showing it sideways.
     */
    private Bitmap rotateBitmap(Bitmap b, int orientation) {
        try {
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            }
        } catch (Exception ex) {
            Utils.logThrowable(ex);
            b = null;
        }
        return b;
    }

    /**
     * Creates missing parent folders, encodes the bitmap and optionally copies EXIF data. The
     * return value reflects only whether compression succeeded.
     */
    public static boolean saveBitmapWithExif(Bitmap b, ExifInterface exif, String path) {
        String name = FilenameUtils.getName(path);
        FileOutputStream out = null;
        boolean compressed = false;
        try {
            File bitmapFile = new File(path);

            File parent = bitmapFile.getParentFile();
            if (parent != null) {
                if (!parent.exists()) {
                    parent.mkdirs();
                }
            }

            out = new FileOutputStream(bitmapFile);
            // PNG and WebP names keep their format; any other name is written as JPEG.
            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
            if (Utils.isPng(name)) {
                compressFormat = Bitmap.CompressFormat.PNG;
            } else if (Utils.isWebp(name)) {
                compressFormat = Bitmap.CompressFormat.WEBP;
            }
            compressed = b.compress(compressFormat, 90, out);
        } catch (Exception exception) {
            Utils.logThrowable(exception);
            compressed = false;
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException exception) {
                    Utils.logThrowable(exception);
                }
            }
        }
        // EXIF is copied after the stream is closed, and this happens even when compression
        // failed.
        if (exif != null) {
            ImageHeaderParser.copyExif(exif, b.getWidth(), b.getHeight(), path);
        }
        return compressed;
    }

    public static boolean saveBitmap(Bitmap b, String path) {
        return saveBitmapWithExif(b, null, path);
    }

    /**
     * Uses the same getLocalMetadata flag as getScreenBitmap, so it computes the same screen path
     * that getScreenBitmap writes.
     */
    public void deleteScreenCache() {
        Metadata resolvedMetadata = MetadataHelper.getLocalMetadata(context, metadata, serverInfo, true);
        String screenPath = getScreenPath(resolvedMetadata);
        File screenFile = new File(screenPath);
        FileUtils.deleteQuietly(screenFile);
    }

    /**
     * Full-resolution decode of the local file, still corrected for EXIF rotation; returns null
     * when the file is missing.
     */
    public Bitmap getFileBitmap()  {
        File localFile = getLocalFile();
        if (!localFile.exists()) {
            return null;
        }
        return decodeBitmap(localFile.getPath(), null);
    }

    public Bitmap getScreenBitmap() {
        Metadata resolvedMetadata = MetadataHelper.getLocalMetadata(context, metadata, serverInfo, true);
        File localFile = getLocalFile();
        if (!localFile.exists()) {
            return null;
        }

        Bitmap b = null;
        String screenPath = getScreenPath(resolvedMetadata);
        File screenFile = new File(screenPath);
        if (screenFile.exists()) {
            // The cached screen copy is used only if it is newer than the source, so a replaced or
            // edited source forces a fresh decode.
            if (screenFile.lastModified() > localFile.lastModified()) {
                b = BitmapFactory.decodeFile(screenPath);
            }
        }

        if (b == null) {
            // create screen file
             BitmapFactory.Options options = new BitmapFactory.Options();
             b = decodeBitmap(localFile.getPath(), options);
             // The screen copy is saved only when the image was actually downsampled; smaller
             // images are decoded from the source on each call. It is saved without EXIF, and its
             // pixels are already rotated, so the plain decodeFile above shows it upright.
             if (options.inSampleSize > 1) {
                saveBitmap(b, screenPath);
             }
        }

        return b;
    }
}
