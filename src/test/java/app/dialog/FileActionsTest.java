package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.about.MainActivity;
import app.gallery.ImageViewerFragment;
import app.storage.ServerRepository;
import app.texteditor.TextEditorFragment;
import app.util.TestWait;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import app.util.StartedActivities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Opening files by type, opening them in another app, and the password prompt of a decompress.
 */
@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    private MainActivity activity;
    private Fragment host;
    private File dir;
    private ServerInfo local;

    private FileActions actions(List<Metadata> files) {
        activity = activities.start(Robolectric.buildActivity(MainActivity.class));
        host = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        local = new ServerRepository(activity).getServerInfo("Local~InternalStorage");
        return new FileActions(activity, host, local, Metadata.createLocal(dir.getPath(), true), files);
    }

    private static List<Metadata> locals(File... files) {
        List<Metadata> list = new ArrayList<>();
        for (File f : files) {
            list.add(Metadata.createLocal(f.getPath(), false));
        }
        return list;
    }

    @Test
    public void opensEachTypeInItsViewer() throws Exception {
        dir = new File(System.getProperty("java.io.tmpdir"), "open-" + System.nanoTime());
        List<Metadata> files = locals(TestWait.write(dir, "notes.txt", "hello"),
                TestWait.write(dir, "photo.jpg", "jpg"), TestWait.write(dir, "data.qqq", "?"),
                TestWait.write(dir, "pack.zip", "PK"), TestWait.write(dir, "page.html", "<p>"));
        FileActions actions = actions(files);
        FragmentManager fm = activity.getSupportFragmentManager();

        actions.open(files.get(0));
        TestWait.until(() -> fm.findFragmentByTag("TextReaderFragment") instanceof TextEditorFragment);
        actions.open(files.get(1));
        TestWait.until(() -> fm.findFragmentByTag("PhotoGalleryFragment") instanceof ImageViewerFragment);

        // an unknown type asks which viewer to use
        actions.open(files.get(2));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(chooser.isShowing());
        assertTrue(chooser.getListView().getCount() > 1);

        // an archive asks how to decompress it, and HTML offers the text editor or another app
        for (Metadata file : files.subList(3, 5)) {
            actions.open(file);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(prompt != chooser && prompt.isShowing());
            assertTrue(prompt.getListView().getCount() >= 2);
            chooser = prompt;
        }
    }

    @Test
    public void opensInAnotherAppThroughTheFileProvider() throws Exception {
        dir = new File(System.getProperty("java.io.tmpdir"), "ext-" + System.nanoTime());
        List<Metadata> files = locals(TestWait.write(dir, "doc.pdf", "%PDF-1.4"), TestWait.write(dir, "app.apk", "PK"));
        FileActions actions = actions(files);
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("content");
        filter.addDataType("*/*");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        actions.openWith(files.get(0));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(activity.getPackageName() + ".provider", started.getData().getAuthority());
        assertEquals(files.get(0).getPath(), started.getData().getPath());

        actions.openWithUpdate(files.get(0), files.get(0));
        assertEquals(files.get(0).getPath(), shadowOf(activity).getNextStartedActivity().getData().getPath());

        // a video streams to an external player through its URL
        actions.openStreaming(activity, Metadata.createLocal(TestWait.write(dir, "movie.mp4", "mp4").getPath(), false));
        Intent stream = shadowOf(activity).getNextStartedActivity();
        assertEquals("http", stream.getData().getScheme());
        assertEquals("/movie.mp4", stream.getData().getPath());

        // an APK goes to the installer, or first to the unknown-sources setting
        actions.openExternally(files.get(1));
        Intent apk = shadowOf(activity).getNextStartedActivity();
        assertTrue(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(apk.getAction())
                || "application/vnd.android.package-archive".equals(apk.getType()));
    }

    @Test
    public void wrongArchivePasswordAsksAgain() throws Exception {
        dir = new File(System.getProperty("java.io.tmpdir"), "pw-" + System.nanoTime());
        File a = TestWait.write(dir, "a.txt", "alpha");
        File b = TestWait.write(dir, "b.txt", "beta");
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.AES);
        File zip = new File(dir, "locked.zip");
        new ZipFile(zip, "secret".toCharArray()).addFiles(Arrays.asList(a, b), params);
        FileActions actions = actions(locals(zip));
        Metadata archive = Metadata.createLocal(zip.getPath(), false);

        actions.decompressWithEncoding(archive, "wrong");
        TestWait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(!new File(dir, "locked/a.txt").exists());

        actions.decompressWithEncoding(archive, "secret");
        TestWait.until(() -> new File(dir, "locked/b.txt").exists());
        assertEquals("alpha", TestWait.read(new File(dir, "locked/a.txt")));
    }
}
