package app.explorer.ui;

import static app.explorer.ui.BrowserTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alrinex.fileexplorer.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.about.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import app.util.StartedActivities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: in the Download folder opened from MainActivity, create a folder and a file; an empty or taken name is refused. */
@RunWith(RobolectricTestRunner.class)
public class CreateItemsTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    @Test
    public void createFolderAndFile() throws Exception {
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        FileUtils.write(new File(download, "a.txt"), "a", "UTF-8");
        FileUtils.write(new File(download, "b.txt"), "b", "UTF-8");
        FolderListFragment folder = openDownload(activities, 2);

        // a blank name shows the code's error dialog and creates nothing
        fill(folder, FolderListFragment.ACTION_NEW_FOLDER, "   ");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Invalid file name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, download.list().length);

        fill(folder, FolderListFragment.ACTION_NEW_FOLDER, "Reports");
        fill(folder, FolderListFragment.ACTION_NEW_FILE, "notes", "md");
        await(() -> adapter(folder).getItems().size() == 4);
        assertTrue(new File(download, "Reports").isDirectory());
        assertTrue(new File(download, "notes.md").isFile());
        assertEquals(Arrays.asList("Reports", "a.txt", "b.txt", "notes.md"), names(adapter(folder)));

        // a file name that exists gets the code's error dialog and leaves the file as it is
        FileUtils.write(new File(download, "notes.md"), "kept", "UTF-8");
        fill(folder, FolderListFragment.ACTION_NEW_FILE, "notes", "md");
        await(() -> "An item with this name already exists.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals("kept", FileUtils.readFileToString(new File(download, "notes.md"), "UTF-8"));
        // a failure that gives no reason still gets the generic message
        CreateFileCallback failed = new CreateFileCallback(new CreateFileListener(folder, null, null, folder.getActivity()), "x");
        failed.task = new app.client.Result2<>(false);
        failed.onComplete();
        await(() -> folder.getString(R.string.createFileFailed).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        // the selection is compressed into a zip beside it
        action(folder, FolderListFragment.ACTION_SELECT_ALL);
        fill(folder, FolderListFragment.ACTION_COMPRESS, "bundle");
        await(() -> adapter(folder).getItems().size() == 5);
        assertTrue(new net.lingala.zip4j.ZipFile(new File(download, "bundle.zip")).isValidZipFile());
    }

    /** Opens the Download tile of the storage screen and returns its folder once it lists count items. */
    static FolderListFragment openDownload(StartedActivities activities, int count) throws Exception {
        return openTile(activities, 1, count);
    }

    /** From the start, the Storage tab's tile at {@code tile}, once it lists {@code count} items. */
    static FolderListFragment openTile(StartedActivities activities, int tile, int count) throws Exception {
        MainActivity activity = activities.start(Robolectric.buildActivity(MainActivity.class));
        ((BottomNavigationView) activity.findViewById(R.id.main_navigation)).setSelectedItemId(R.id.nav_storage);
        StorageListFragment storage = (StorageListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView tiles = storage.requireView().findViewById(R.id.rv_all_backups);
        row(tiles, tile).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FolderListFragment);
        FolderListFragment folder = (FolderListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        await(() -> adapter(folder).getItems().size() == count);
        return folder;
    }

    /** Picks a toolbar action, then answers its dialog. */
    static void fill(FolderListFragment folder, int action, String... texts) {
        action(folder, action);
        answer(texts);
    }

    /** Types the texts into the latest dialog's fields in order and presses OK. */
    static void answer(String... texts) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) fields.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), fields);
        }
    }
}
