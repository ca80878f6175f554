package app.explorer.ui;

import static org.junit.Assert.assertEquals;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.about.MainActivity;
import app.dialogs.FileListDialog;
import app.dialogs.SourcePickerFragment;
import app.prefs.StoragePaths;
import app.storage.ServerRepository;
import app.util.TestWait;

import com.alrinex.fileexplorer.Metadata;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import app.util.StartedActivities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Two files shared into the app as content URIs are copied to temp files, a destination is picked
 * and they are transferred there.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareIntentHandlerTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    /** Serves the files of one folder by name, as another app's provider would. */
    public static class Sender extends ContentProvider {
        static File folder;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void receivesTwoSharedFiles() throws Exception {
        Sender.folder = new File(System.getProperty("java.io.tmpdir"), "sender-" + System.nanoTime());
        Robolectric.setupContentProvider(Sender.class, "org.example.sender");
        ArrayList<Uri> uris = new ArrayList<>();
        for (String name : Arrays.asList("one.txt", "two.txt")) {
            TestWait.write(Sender.folder, name, name);
            uris.add(Uri.parse("content://org.example.sender/files/" + name));
        }
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        // MainActivity hands its starting intent to ShareIntentHandler
        MainActivity activity = activities.start(Robolectric.buildActivity(MainActivity.class, send));
        TestWait.until(() -> activity.getSupportFragmentManager().findFragmentByTag("LocationPickerFragment") != null);
        assertEquals("one.txt", TestWait.read(new File(StoragePaths.getTempPath(activity), "one.txt")));

        SourcePickerFragment picker = (SourcePickerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("LocationPickerFragment");
        Field field = SourcePickerFragment.class.getDeclaredField("listener");
        field.setAccessible(true);
        File dst = new File(System.getProperty("java.io.tmpdir"), "share-" + System.nanoTime());
        dst.mkdirs();
        ((FileListDialog.PickListener) field.get(picker)).onFilePicked(
                new ServerRepository(activity).getServerInfo("Local~InternalStorage"),
                Metadata.createLocal(dst.getPath(), true));
        TestWait.until(() -> new File(dst, "two.txt").exists() && new File(dst, "one.txt").length() == 7);
        assertEquals("two.txt", TestWait.read(new File(dst, "two.txt")));
    }
}
