package app.mediakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.Result2;
import app.storage.ServerRepository;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The local file client's thumbnails of an MP3 with cover art (TagLib) and of a video
 * (ThumbnailGenerator), through the shadows that stand in for the native library.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaKitShadowsTest {

    private static Bitmap square(int color) {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void thumbnailsComeFromCoverArtAndVideoFrames() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "kit-" + System.nanoTime());
        dir.mkdirs();
        // 800 silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz), then a tag with cover art
        File mp3 = new File(dir, "song.mp3");
        byte[] frames = new byte[800 * 417];
        for (int i = 0; i < 800; i++) {
            frames[i * 417] = (byte) 0xFF;
            frames[i * 417 + 1] = (byte) 0xFB;
            frames[i * 417 + 2] = (byte) 0x90;
        }
        Files.write(mp3.toPath(), frames);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        square(Color.GREEN).compress(Bitmap.CompressFormat.PNG, 100, png);
        AudioFile audio = AudioFileIO.read(mp3);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, "Green Song");
        Artwork art = ArtworkFactory.getNew();
        art.setBinaryData(png.toByteArray());
        art.setMimeType("image/png");
        art.setPictureType(3);
        tag.setField(art);
        audio.commit();

        File video = new File(dir, "clip.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24});
        // the platform's decoder stand-in has this frame for the file, turned by 90 degrees
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video.getPath()), 0, square(Color.BLUE));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getPath()),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");

        ServerInfo local = new ServerRepository(RuntimeEnvironment.getApplication()).getServerInfo("Local~InternalStorage");
        FileClient client = MetadataHelper.getFileClient(RuntimeEnvironment.getApplication(), local);

        Result2<Bitmap> cover = client.getThumbnail2(Metadata.createLocal(mp3.getPath(), false));
        assertTrue(cover.success);
        assertEquals(Color.GREEN, cover.data.getPixel(10, 10));

        Result2<Bitmap> frame = client.getThumbnail2(Metadata.createLocal(video.getPath(), false));
        assertTrue(frame.success);
        int p = frame.data.getPixel(10, 10);
        assertTrue(Color.blue(p) > 240 && Color.red(p) < 16 && Color.green(p) < 16);
        // the rotation the generator reports turns the frame upright
        assertEquals(48, frame.data.getWidth());
    }
}
