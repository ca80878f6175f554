package app.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.common.ViewIds2;
import app.prefs.AppPreferences;
import app.util.TestWait;

import com.alrinex.fileexplorer.Metadata;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.StartedActivities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The receive screen listens; a send task on 127.0.0.1 sends a folder to it. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTransferTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    @Test
    public void sendsFolderToReceiver() throws Exception {
        File save = Files.createTempDirectory("nearbyIn").toFile();
        File out = Files.createTempDirectory("nearbyOut").toFile();
        File album = new File(out, "album");
        TestWait.write(new File(album, "sub"), "b.txt", "bee");
        TestWait.write(album, "a.txt", "ay");

        AppCompatActivity activity = activities.start(Robolectric.buildActivity(AppCompatActivity.class));
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        AppPreferences.putStringPref(activity, "NEARBY_RECEIVE_LOCATION", save.getPath());
        NearbyReceiveDialog receive = new NearbyReceiveDialog();
        receive.show(activity.getSupportFragmentManager(), "NearbyReceiveFragment");
        shadowOf(Looper.getMainLooper()).idle();

        List<FileTransfer> sent = new ArrayList<>();
        boolean done = false;
        for (int attempt = 0; attempt < 50 && !done; attempt++) {
            // The receiver opens its port on a background thread: retry until it accepts.
            SendTask send = new SendTask(InetAddress.getByName("127.0.0.1"),
                    Collections.singletonList(Metadata.createLocal(album.getPath(), true)));
            send.setListener(new SendTask.SendListener() {
                public void onSendStarted() { }
                public void onFileSending(FileTransfer t) { sent.add(t); }
                public void onFileProgress(FileTransfer t) { }
            });
            send.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            TestWait.until(() -> send.getStatus() == AsyncTask.Status.FINISHED);
            done = send.get();
            Thread.sleep(100);
        }
        assertTrue(done);

        assertEquals("ay", TestWait.read(new File(save, "album/a.txt")));
        assertEquals("bee", TestWait.read(new File(save, "album/sub/b.txt")));
        assertEquals(2, sent.size());
        ListView list = receive.requireView().findViewById(ViewIds2.transferList);
        TestWait.until(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
        assertTrue(sent.get(0).getState() == FileTransfer.TransferState.Complete);
        receive.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
