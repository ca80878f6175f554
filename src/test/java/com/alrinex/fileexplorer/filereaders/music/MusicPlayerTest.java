package com.alrinex.fileexplorer.filereaders.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import app.about.MainActivity;
import app.common.ViewIds;
import app.common.ViewIds2;
import app.client.MetadataHelper;
import app.dialog.ActiveConnections;
import app.dialog.FileActions;
import app.playlist.Playlist;
import app.playlist.PlaylistDao;
import app.storage.ServerRepository;
import app.util.TestWait;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.StartedActivities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Opening a WAV builds a playlist of the folder's audio files; the service plays it, skips, seeks,
 * repeats and shows the now-playing notification; the player screen binds to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.RoutedSession.class, SessionRouting.RoutedController.class, SessionRouting.RoutedControls.class})
public class MusicPlayerTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    /** A mono 16-bit PCM WAV of the given length, registered with the media player shadow at its real duration. */
    static File wav(File dir, String name, int millis) throws IOException {
        int rate = 8000;
        int data = rate * 2 * millis / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        for (int i = 0; i < data / 2; i++) b.putShort((short) (8000 * Math.sin(i / 4.0)));
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), b.array());
        int duration = (int) (1000L * (Files.size(f.toPath()) - 44) / ByteBuffer.wrap(b.array(), 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(f)),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
        return f;
    }

    @Test
    public void playsTheFolderAsAPlaylist() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "music-" + System.nanoTime());
        File a = wav(dir, "a.wav", 1000);
        File b = wav(dir, "b.wav", 2000);
        File notes = TestWait.write(dir, "notes.txt", "x");

        MainActivity activity = activities.start(Robolectric.buildActivity(MainActivity.class));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        Fragment host = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        ServerInfo local = new ServerRepository(activity).getServerInfo("Local~InternalStorage");
        Metadata folder = Metadata.createLocal(dir.getPath(), true);
        List<Metadata> files = new ArrayList<>(MetadataHelper.getFileClient(activity, local).listFiles(folder).data);
        files.sort((x, y) -> x.getName().compareTo(y.getName()));
        new FileActions(activity, host, local, folder, files).open(files.get(0));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), started.getComponent().getClassName());
        Playlist playlist = ActiveConnections.currentConnection;
        assertEquals(2, playlist.getItems().size());

        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        MediaControllerCompat controller = new MediaControllerCompat(activity, service.get().getSessionToken());
        TestWait.until(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
                && controller.getMetadata() != null);
        assertEquals("a", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(1000, controller.getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        // stored, with item ids, and announced in a notification
        assertNotNull(new PlaylistDao(activity).getPlaylist(playlist.getId()));
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(45881));

        controller.getTransportControls().skipToNext();
        TestWait.until(() -> "b".equals(controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(2000, controller.getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));

        controller.getTransportControls().seekTo(1500);
        TestWait.until(() -> controller.getPlaybackState().getPosition() == 1500);

        // next wraps to the first track; previous goes back
        controller.getTransportControls().skipToNext();
        TestWait.until(() -> "a".equals(controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
        controller.getTransportControls().skipToPrevious();
        TestWait.until(() -> "b".equals(controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));

        // repeat one keeps the track on next; shuffle is taken
        controller.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
        TestWait.until(() -> controller.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE);
        controller.getTransportControls().skipToNext();
        TestWait.until(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals("b", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        controller.getTransportControls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
        TestWait.until(() -> controller.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL);

        controller.getTransportControls().pause();
        TestWait.until(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);

        // the player screen connects to the service and shows the track
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.get().onBind(new Intent("android.media.browse.MediaBrowserService")));
        MusicPlayerActivity player = activities.start(Robolectric.buildActivity(MusicPlayerActivity.class, started));
        TestWait.until(() -> MediaControllerCompat.getMediaController(player) != null);
        TestWait.until(() -> "00:02".equals(((TextView) player.findViewById(ViewIds2.durationLabel)).getText().toString()));
        TestWait.until(() -> player.findViewById(ViewIds.viewTitle) != null
                && "b".equals(((TextView) player.findViewById(ViewIds.viewTitle)).getText().toString()));
        player.onClickPlayButton(null);
        TestWait.until(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        service.destroy();
    }
}
