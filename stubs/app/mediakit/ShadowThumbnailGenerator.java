// Stands for the video frame grabber of the maker's native library behind com.alrinex.ndklibs.ThumbnailGenerator, done with MediaMetadataRetriever.
package app.mediakit;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.alrinex.ndklibs.ThumbnailGenerator;

import java.io.FileOutputStream;
import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ThumbnailGenerator.class)
public class ShadowThumbnailGenerator {

    /** Writes a JPEG frame of the video (a path or an http URL) to destPath; returns the video's rotation in degrees. */
    @Implementation
    public static int generate(String sourcePath, String destPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (sourcePath.startsWith("http")) {
                retriever.setDataSource(sourcePath, new HashMap<String, String>());
            } else {
                retriever.setDataSource(sourcePath);
            }
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame == null) return -1;
            try (FileOutputStream out = new FileOutputStream(destPath)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            return rotation == null ? 0 : Integer.parseInt(rotation);
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
