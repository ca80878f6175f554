package app.explorer.ui;

import static app.explorer.ui.BrowserTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import app.common.AppConstants.SortField;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import app.util.StartedActivities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: browse a folder, sort it both ways, open a subfolder and come back; drag and drop. */
@RunWith(RobolectricTestRunner.class)
public class FolderListFragmentTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    @Test
    public void listsSortsAndNavigates() throws Exception {
        File dir = folder("browse", "sub/", "a.txt", "bbbbbb.txt", ".hidden", "sub/inner.txt");
        Host host = host(activities);
        ServerInfo server = internalStorage(host);
        FolderListFragment fragment = open(host, server, Metadata.createLocal(dir.getPath(), true));
        v4.FileListAdapter adapter = adapter(fragment);
        await(() -> adapter.getItems().size() == 3);

        // hidden files are left out; folders first, then names ascending
        assertEquals(Arrays.asList("sub", "a.txt", "bbbbbb.txt"), names(adapter));
        fragment.sortBy(SortField.SortByName, null);
        assertEquals(Arrays.asList("sub", "bbbbbb.txt", "a.txt"), names(adapter));
        fragment.sortBy(SortField.SortBySize, null);
        assertEquals(Arrays.asList("sub", "a.txt", "bbbbbb.txt"), names(adapter));
        fragment.sortBy(SortField.SortBySize, null);
        assertEquals(Arrays.asList("bbbbbb.txt", "a.txt", "sub"), names(adapter));

        // a click on the folder pushes its listing; Back returns to this one
        fragment.sortBy(SortField.SortByName, null);
        row(fragment.recyclerView, 0).performClick();
        await(() -> host.getSupportFragmentManager().getBackStackEntryCount() == 1);
        FolderListFragment child = (FolderListFragment) host.getSupportFragmentManager().findFragmentById(android.R.id.content);
        v4.FileListAdapter childAdapter = adapter(child);
        await(() -> childAdapter.getItems().size() == 1);
        assertEquals("inner.txt", childAdapter.getItems().get(0).getName());

        host.getOnBackPressedDispatcher().onBackPressed();
        await(() -> host.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertSame(fragment, host.getSupportFragmentManager().findFragmentById(android.R.id.content));
    }

    /** A drop on a folder row moves the dragged items into it, as FileListAdapter drags them. */
    @Test
    public void dropMovesIntoFolder() throws Exception {
        File dir = folder("drop", "box/", "a.txt");
        Host host = host(activities);
        ServerInfo server = internalStorage(host);
        FolderListFragment fragment = open(host, server, Metadata.createLocal(dir.getPath(), true));
        v4.FileListAdapter adapter = adapter(fragment);
        await(() -> adapter.getItems().size() == 2);

        Metadata dragged = adapter.getItems().get(1);
        Intent intent = new Intent().putExtra("INTENT_EXTRA_SERVER_INFO", server).putExtra("INTENT_EXTRA_METADATA", dragged);
        ClipData data = new ClipData("a.txt", new String[]{ClipDescription.MIMETYPE_TEXT_INTENT}, new ClipData.Item(intent));
        View box = row(fragment.recyclerView, 0);
        // the row accepts the drag when it starts, then takes the drop
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
            box.dispatchDragEvent(DragEvent.obtain(action, 10, 10, 0, 0, 0, Collections.singletonList(dragged),
                    data.getDescription(), data, null, null, false));
        }
        await(() -> new File(dir, "box/a.txt").exists() && adapter.getItems().size() == 1);
        assertEquals("box", adapter.getItems().get(0).getName());
    }
}
