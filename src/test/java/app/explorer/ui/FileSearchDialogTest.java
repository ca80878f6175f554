package app.explorer.ui;

import static app.explorer.ui.BrowserTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.R;
import com.alrinex.fileexplorer.ServerInfo;

import app.browse.FavoritesDatabase;
import app.common.ViewIds2;

import java.io.File;

import app.util.StartedActivities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** Job 7: search by name in the folder and its sub-folders from the folder's search action, with the item menu. */
@RunWith(RobolectricTestRunner.class)
public class FileSearchDialogTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    @Test
    public void searchesByName() throws Exception {
        File dir = folder("search", "Q3_Report.pdf", "notes.txt", "deep/", "deep/report-old.txt");
        Host host = host(activities);
        ServerInfo server = internalStorage(host);
        FolderListFragment fragment = open(host, server, Metadata.createLocal(dir.getPath(), true));
        await(() -> adapter(fragment).getItems().size() == 3);

        action(fragment, FolderListFragment.ACTION_SEARCH);
        await(() -> host.getSupportFragmentManager().findFragmentByTag("SearchFragment") != null);
        FileSearchDialog dialog = (FileSearchDialog) host.getSupportFragmentManager().findFragmentByTag("SearchFragment");
        RecyclerView results = dialog.requireView().findViewById(ViewIds2.ListView);
        v4.FileListAdapter adapter = (v4.FileListAdapter) results.getAdapter();

        // this folder only: the case-insensitive match finds one item
        ((SearchView) dialog.requireView().findViewById(ViewIds2.SearchView)).setQuery("REP", true);
        await(() -> adapter.getItems().size() == 1);
        assertEquals("Q3_Report.pdf", adapter.getItems().get(0).getName());

        // sub-folders: the media index also finds the file in deep/
        ((android.widget.RadioButton) dialog.requireView().findViewById(ViewIds2.SearchSubFolders)).setChecked(true);
        await(() -> adapter.getItems().size() == 2);
        assertTrue(names(adapter).contains("report-old.txt"));

        // the result's item menu adds it to the favorites
        row(results, 0).findViewById(R.id.item_options_g).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(ViewIds2.MenuFavorite, 0);
        assertTrue(new FavoritesDatabase(host).isFavorite(adapter.getItems().get(0), server));
    }
}
