package app.explorer.ui;

import static app.explorer.ui.BrowserTestSupport.*;
import static app.explorer.ui.CreateItemsTest.answer;
import static app.explorer.ui.CreateItemsTest.openDownload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.alrinex.fileexplorer.R;

import app.common.ViewIds2;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import account.LoginDialogFragment;
import app.util.StartedActivities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Job 5: rename one item from its menu (a taken name is refused); the batch sheet previews new names but, unbound, applies none. */
@RunWith(RobolectricTestRunner.class)
public class RenameTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    @Test
    public void renameOneThenPreviewBatch() throws Exception {
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        FileUtils.write(new File(download, "a.txt"), "a", "UTF-8");
        FileUtils.write(new File(download, "b.txt"), "b", "UTF-8");
        FolderListFragment folder = openDownload(activities, 2);

        // one item: its menu's Rename asks for the new name
        renameFromMenu(folder, 0, "c.txt");
        await(() -> names(adapter(folder)).equals(Arrays.asList("b.txt", "c.txt")));
        assertTrue(new File(download, "c.txt").isFile());

        // a name another item has is refused with the rename error, and both files stay as they were
        renameFromMenu(folder, 1, "b.txt");
        assertRenameRefused();
        assertEquals("b", FileUtils.readFileToString(new File(download, "b.txt"), "UTF-8"));
        assertEquals("a", FileUtils.readFileToString(new File(download, "c.txt"), "UTF-8"));

        // all items: the sheet previews the replaced names
        action(folder, FolderListFragment.ACTION_SELECT_ALL);
        action(folder, FolderListFragment.ACTION_RENAME);
        FragmentManager fm = folder.getParentFragmentManager();
        fm.executePendingTransactions();
        RenameDialogFragment sheet = (RenameDialogFragment) fm.findFragmentByTag("RenameFragment");
        ((EditText) sheet.requireView().findViewById(ViewIds2.findText)).setText(".txt");
        ((EditText) sheet.requireView().findViewById(ViewIds2.replaceText)).setText(".md");
        ListView preview = sheet.requireView().findViewById(ViewIds2.previewList);
        for (int i = 0; i < 2; i++) {
            TextView newName = preview.getAdapter().getView(i, null, preview).findViewById(ViewIds2.previewNew);
            assertEquals(i == 0 ? "b.md" : "c.md", newName.getText().toString());
        }
        // a "$" in the replacement is kept as it is
        ((EditText) sheet.requireView().findViewById(ViewIds2.replaceText)).setText("$1.md");
        TextView dollarName = preview.getAdapter().getView(0, null, preview).findViewById(ViewIds2.previewNew);
        assertEquals("b$1.md", dollarName.getText().toString());

        // applying needs a bound account: unbound, the sign-in prompt opens and nothing is renamed
        sheet.requireView().findViewById(ViewIds2.applyButton).performClick();
        fm.executePendingTransactions();
        assertTrue(fm.findFragmentByTag("AccountLoginFragment") instanceof LoginDialogFragment);
        assertEquals(Arrays.asList("b.txt", "c.txt"), Arrays.asList(download.list()).stream().sorted().toList());
    }

    /** In the Images tile a name beside the item is refused; one that only another folder has is taken. */
    @Test
    public void renameInImagesTileChecksTheItemsFolder() throws Exception {
        File holiday = new File(Environment.getExternalStorageDirectory(), "Pictures/Holiday");
        FileUtils.write(new File(holiday, "beach.png"), "beach", "UTF-8");
        FileUtils.write(new File(holiday, "keep.txt"), "keep", "UTF-8");
        FileUtils.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/sunset.png"), "sunset", "UTF-8");
        FolderListFragment images = CreateItemsTest.openTile(activities, 5, 2);

        renameFromMenu(images, 0, "keep.txt");
        assertRenameRefused();
        assertEquals("beach", FileUtils.readFileToString(new File(holiday, "beach.png"), "UTF-8"));
        assertEquals("keep", FileUtils.readFileToString(new File(holiday, "keep.txt"), "UTF-8"));

        renameFromMenu(images, 0, "sunset.png");
        await(() -> new File(holiday, "sunset.png").isFile());
        assertEquals("beach", FileUtils.readFileToString(new File(holiday, "sunset.png"), "UTF-8"));
    }

    /** The item's menu at {@code row}: Rename, answered with {@code name}. */
    private static void renameFromMenu(FolderListFragment folder, int row, String name) {
        row(folder.recyclerView, row).findViewById(R.id.item_options_g).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(FolderListFragment.ACTION_RENAME, 0);
        answer(name);
    }

    private static void assertRenameRefused() throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The item could not be renamed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
