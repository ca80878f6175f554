package com.alrinex.fileexplorer.filereaders.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.about.MainActivity;
import app.client.MetadataHelper;
import app.common.StringIds;
import app.common.ViewIds;
import app.dialog.FileActions;
import app.storage.ServerRepository;
import app.util.StartedActivities;
import app.util.TestWait;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.mpv.MPVLib;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Opening a video starts it in ExoPlayer; a file ExoPlayer cannot read falls back to the mpv
 * player, and next moves on to the folder's next video.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void fallsBackToMpvAndPlaysTheNextVideo() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "video-" + System.nanoTime());
        TestWait.write(dir, "a.mp4", "not really a movie");
        TestWait.write(dir, "notes.txt", "x");
        TestWait.write(dir, "b.mp4", "not a movie either");

        MainActivity activity = activities.start(Robolectric.buildActivity(MainActivity.class));
        Fragment host = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        ServerInfo local = new ServerRepository(activity).getServerInfo("Local~InternalStorage");
        Metadata folder = Metadata.createLocal(dir.getPath(), true);
        List<Metadata> files = new ArrayList<>(MetadataHelper.getFileClient(activity, local).listFiles(folder).data);
        files.sort((x, y) -> x.getName().compareTo(y.getName()));
        new FileActions(activity, host, local, folder, files).open(files.get(0));

        TestWait.until(() -> activity.getSupportFragmentManager().findFragmentByTag("VideoPlayerFragment") != null
                && activity.getSupportFragmentManager().findFragmentByTag("VideoPlayerFragment").getView() != null);
        View root = activity.getSupportFragmentManager().findFragmentByTag("VideoPlayerFragment").requireView();
        assertEquals("a.mp4", text(root, ViewIds.titleText));
        // ExoPlayer takes the file first and reports it unreadable; the mpv player takes over
        String mpv = activity.getString(StringIds.mpvPlayer);
        long end = System.currentTimeMillis() + 15000;
        while (!mpv.equals(text(root, ViewIds.statusText)) && System.currentTimeMillis() < end) {
            // ExoPlayer's playback thread runs on the clock: move it on
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(mpv, text(root, ViewIds.statusText));
        ViewGroup container = root.findViewById(ViewIds.playerContainer);
        MpvPlayerView mpvView = null;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof MpvPlayerView) mpvView = (MpvPlayerView) container.getChildAt(i);
        }
        // the display gives the player its surface
        for (SurfaceHolder.Callback callback : shadowOf(mpvView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(mpvView.getHolder());
        }
        TestWait.until(() -> files.get(0).getPath().equals(MPVLib.getPropertyString("path")));
        MpvPlayerView loaded = mpvView;
        TestWait.until(() -> loaded.playerState == PlayerState.Loaded);

        root.findViewById(ViewIds.nextButton).performClick();
        TestWait.until(() -> "b.mp4".equals(text(root, ViewIds.titleText)));

        // the options dialog stores its repeat row: 1 is "Repeat mode one"
        VideoPlayerDialog player = (VideoPlayerDialog) activity.getSupportFragmentManager().findFragmentByTag("VideoPlayerFragment");
        app.prefs.AppPreferences.putIntPref(activity, "VIDEO_REPEAT_MODE", 1);
        player.onRepeatModeChanged(1);
        java.lang.reflect.Field loop = VideoPlayerDialog.class.getDeclaredField("loopMode");
        loop.setAccessible(true);
        assertEquals("LoopOne", String.valueOf(loop.get(player)));
    }
}
