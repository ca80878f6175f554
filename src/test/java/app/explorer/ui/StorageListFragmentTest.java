package app.explorer.ui;

import static app.explorer.ui.BrowserTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alrinex.fileexplorer.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.about.MainActivity;
import app.common.AppConstants;
import app.prefs.AppPreferences;

import java.io.File;
import java.util.Arrays;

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
}
