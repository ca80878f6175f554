package app.explorer.ui;

import static app.explorer.ui.BrowserTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import app.common.ViewIds2;

import java.io.File;

import app.util.StartedActivities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: file info of a folder shows its child counts and copies its path. */
@RunWith(RobolectricTestRunner.class)
public class FileInfoDialogTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    @Test
    public void showsCountsAndCopiesPath() throws Exception {
        File dir = folder("info", "x/", "y/", "z.txt");
        Host host = host(activities);
        ServerInfo server = internalStorage(host);
        Metadata folder = Metadata.createLocal(dir.getPath(), true);

        FileInfoDialog dialog = new FileInfoDialog();
        dialog.setServerInfo(server);
        dialog.setMetadata(folder);
        dialog.show(host.getSupportFragmentManager(), "FileInfoFragment");
        await(() -> dialog.getView() != null
                && ((TextView) dialog.requireView().findViewById(ViewIds2.fileInfoItems)).getText().toString().startsWith("2 "));
        String counts = ((TextView) dialog.requireView().findViewById(ViewIds2.fileInfoItems)).getText().toString();
        assertTrue(counts, counts.contains(", 1 "));
        assertEquals("info", ((TextView) dialog.requireView().findViewById(ViewIds2.fileInfoName)).getText().toString());

        dialog.requireView().findViewById(ViewIds2.fileInfoCopyPathButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(folder.getPath(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
