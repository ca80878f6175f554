package app.explorer.ui;

import static app.explorer.ui.BrowserTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alrinex.fileexplorer.R;
import com.alrinex.fileexplorer.filereaders.music.MusicPlayerActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.about.MainActivity;
import app.gallery.ImageViewerFragment;
import app.common.AppConstants;
import app.prefs.AppPreferences;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import app.util.StartedActivities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1 (and 2 from the start): the storage tiles of MainActivity open the Download folder. */
@RunWith(RobolectricTestRunner.class)
public class StorageListFragmentTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    private static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void tilesOpenTheirFolder() throws Exception {
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        FileUtils.write(new File(download, "x.txt"), "x", "UTF-8");
        FileUtils.write(new File(download, "y.txt"), "yy", "UTF-8");

        MainActivity activity = activities.start(Robolectric.buildActivity(MainActivity.class));
        ((BottomNavigationView) activity.findViewById(R.id.main_navigation)).setSelectedItemId(R.id.nav_storage);
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof StorageListFragment);
        StorageListFragment storage = (StorageListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView tiles = storage.requireView().findViewById(R.id.rv_all_backups);
        // main storage, Download, DCIM, Pictures, Synced, four media groups and Trash
        assertEquals(10, tiles.getAdapter().getItemCount());

        storage.setLayoutType(AppConstants.LayoutType.LINEAR_LAYOUT_MANAGER);
        assertEquals("LINEAR_LAYOUT_MANAGER", AppPreferences.getStringPref(activity, "LAYOUT_TYPE"));

        row(tiles, 1).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FolderListFragment);
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        v4.FileListAdapter files = adapter(top);
        await(() -> files.getItems().size() == 2);
        assertEquals(Arrays.asList("x.txt", "y.txt"), names(files));
        assertTrue(((FolderListFragment) top).folderMetadata.getPath().startsWith(download.getPath()));
    }

    /** Images, Videos, Music and Documents list the media index's files of their kind; images and music open. */
    @Test
    public void mediaTilesListTheirKind() throws Exception {
        for (String name : new String[]{"DCIM/a.jpg", "Pictures/b.png", "Movies/c.mp4", "Download/d.mkv", "Music/e.mp3",
                "Download/f.wav", "Documents/g.pdf", "Download/h.txt", "Download/i.zip", ".trash/j.jpg"}) {
            FileUtils.write(new File(Environment.getExternalStorageDirectory(), name), name, "UTF-8");
        }
        // the DCIM and Download tiles' folders (Robolectric's lie outside external storage)
        FileUtils.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "k.jpg"), "k", "UTF-8");
        FileUtils.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "l.pdf"), "l", "UTF-8");
        MainActivity activity = activities.start(Robolectric.buildActivity(MainActivity.class));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ((BottomNavigationView) activity.findViewById(R.id.main_navigation)).setSelectedItemId(R.id.nav_storage);
        await(() -> top(activity) instanceof StorageListFragment);
        RecyclerView tiles = top(activity).requireView().findViewById(R.id.rv_all_backups);
        List<List<String>> kinds = Arrays.asList(Arrays.asList("a.jpg", "b.png", "k.jpg"), Arrays.asList("c.mp4", "d.mkv"),
                Arrays.asList("e.mp3", "f.wav"), Arrays.asList("g.pdf", "h.txt", "l.pdf"));
        for (int i = 0; i < kinds.size(); i++) {
            row(tiles, 5 + i).performClick();
            await(() -> top(activity) instanceof FolderListFragment);
            FolderListFragment folder = (FolderListFragment) top(activity);
            await(() -> !adapter(folder).getItems().isEmpty());
            assertEquals(kinds.get(i), names(adapter(folder)));
            if (i % 2 == 0) { // an image, then an audio file
                row(folder.recyclerView, 0).performClick();
            }
            activity.getOnBackPressedDispatcher().onBackPressed();
            await(() -> top(activity) instanceof StorageListFragment);
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("PhotoGalleryFragment") instanceof ImageViewerFragment);
        assertEquals(MusicPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
