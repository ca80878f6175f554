package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;

import app.about.MainActivity;
import app.common.ViewIds2;
import app.storage.ServerRepository;
import app.util.TestWait;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import app.util.StartedActivities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Copy through the queue with the clash prompt, the progress dialog and the transfer list, and a
 * move through TransferTask2 with its conflict dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTaskTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    private final File root = new File(System.getProperty("java.io.tmpdir"), "xfer-" + System.nanoTime());

    private static AlertDialog conflictDialog(int checkBoxId) throws Exception {
        TestWait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(checkBoxId) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A file as a folder listing gives it, with its size. */
    private static Metadata listed(File file) {
        Metadata metadata = Metadata.createLocal(file.getPath(), false);
        metadata.setFileSize(file.length());
        return metadata;
    }

    @Test
    public void copiesWithKeepBothForAll() throws Exception {
        TransferManager.getInstance().cancelAll();
        MainActivity activity = activities.start(Robolectric.buildActivity(MainActivity.class));
        File src = new File(root, "src");
        File dst = new File(root, "dst");
        List<Metadata> files = Arrays.asList(
                listed(TestWait.write(src, "a.txt", "alpha")), listed(TestWait.write(src, "b.txt", "beta")));
        TestWait.write(dst, "a.txt", "old");
        ServerInfo local = new ServerRepository(activity).getServerInfo("Local~InternalStorage");

        TransferProgressDialog progress = new TransferProgressDialog(activity);
        TransferManager manager = TransferManager.getInstance();
        manager.setProgressDialog(progress);
        TransferTask task = new TransferTask(activity, local, files, local, Metadata.createLocal(dst.getPath(), true));
        manager.enqueue(task);
        progress.show();
        // a started transfer keeps the background service up
        assertEquals(com.alrinex.fileexplorer.filereaders.BackgroundService.class.getName(),
                org.robolectric.Shadows.shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());

        AlertDialog clash = conflictDialog(ViewIds2.apply_to_all_checkbox);
        ((CheckBox) clash.findViewById(ViewIds2.apply_to_all_checkbox)).setChecked(true);
        clash.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestWait.until(() -> task.getState() == TransferItem.State.Finished);

        assertEquals("old", TestWait.read(new File(dst, "a.txt")));
        assertEquals("alpha", TestWait.read(new File(dst, "a-1.txt")));
        assertEquals("beta", TestWait.read(new File(dst, "b.txt")));
        assertEquals(2, task.getProgress().fileCount);

        // a second copy stops at its clash prompt and is cancelled as from the list's menu
        TransferTask again = new TransferTask(activity, local, files.subList(1, 2), local, Metadata.createLocal(dst.getPath(), true));
        manager.enqueue(again);
        conflictDialog(ViewIds2.apply_to_all_checkbox).dismiss();
        manager.cancelItem(again);
        assertEquals(TransferItem.State.Cancelled, again.getState());

        manager.setProgressDialog(null);
        TransferListDialog list = new TransferListDialog();
        manager.setTransferDialog(list);
        list.show(activity.getSupportFragmentManager(), "FileTransferFragment");
        TestWait.until(() -> list.getView() != null);
        ListView rows = list.getView().findViewById(ViewIds2.transferList);
        assertTrue(rows.getAdapter().getCount() - rows.getFooterViewsCount() >= 1);

        // a row's Remove takes the ended transfer out of the manager's list too, so it stays gone
        int row = 0;
        while (rows.getAdapter().getItem(row) != task) row++;
        rows.getAdapter().getView(row, null, rows).findViewById(ViewIds2.transfer_menu_button).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(ViewIds2.menu_remove, 0);
        assertFalse(manager.getItems().contains(task));
        manager.setTransferDialog(null);
    }

    @Test
    public void goneSourceLeavesReplacedFile() throws Exception {
        TransferManager.getInstance().cancelAll();
        MainActivity activity = activities.start(Robolectric.buildActivity(MainActivity.class));
        File src = new File(root, "gone");
        File dst = new File(root, "kept");
        List<Metadata> files = Arrays.asList(listed(TestWait.write(src, "a.txt", "alpha")));
        TestWait.write(dst, "a.txt", "old");
        new File(src, "a.txt").delete();
        ServerInfo local = new ServerRepository(activity).getServerInfo("Local~InternalStorage");

        TransferTask task = new TransferTask(activity, local, files, local, Metadata.createLocal(dst.getPath(), true));
        TransferManager.getInstance().enqueue(task);
        conflictDialog(ViewIds2.apply_to_all_checkbox).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Replace
        TestWait.until(() -> task.getState() == TransferItem.State.Failed);
        assertEquals("old", TestWait.read(new File(dst, "a.txt")));
    }

    @Test
    public void movesWithReplace() throws Exception {
        TransferManager.getInstance().cancelAll();
        MainActivity activity = activities.start(Robolectric.buildActivity(MainActivity.class));
        File src = new File(root, "from");
        File dst = new File(root, "to");
        List<Metadata> files = Arrays.asList(
                listed(TestWait.write(src, "a.txt", "alpha")), listed(TestWait.write(src, "b.txt", "beta")));
        TestWait.write(dst, "a.txt", "old");
        ServerRepository servers = new ServerRepository(activity);

        TransferTask2 task = new TransferTask2(activity, servers.getServerInfo("Local~InternalStorage2"), files,
                servers.getServerInfo("Local~InternalStorage"), Metadata.createLocal(dst.getPath(), true));
        TransferManager.getInstance().enqueue(task);

        AlertDialog clash = conflictDialog(ViewIds2.applyToAllCheckBox);
        clash.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestWait.until(() -> task.getState() != TransferItem.State.Transferring);
        assertEquals(task.getName(), TransferItem.State.Finished, task.getState());

        assertEquals("alpha", TestWait.read(new File(dst, "a.txt")));
        assertEquals("beta", TestWait.read(new File(dst, "b.txt")));
        assertFalse(new File(src, "a.txt").exists());
        assertFalse(new File(src, "b.txt").exists());

        // A skipped clash keeps the file there, and the rest still moves.
        List<Metadata> more = Arrays.asList(
                listed(TestWait.write(src, "a.txt", "skipped")), listed(TestWait.write(src, "c.txt", "gamma")));
        TransferTask2 skip = new TransferTask2(activity, servers.getServerInfo("Local~InternalStorage2"), more,
                servers.getServerInfo("Local~InternalStorage"), Metadata.createLocal(dst.getPath(), true));
        TransferManager.getInstance().enqueue(skip);
        conflictDialog(ViewIds2.applyToAllCheckBox).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestWait.until(() -> skip.getState() != TransferItem.State.Transferring);
        assertEquals(skip.getName(), TransferItem.State.Finished, skip.getState());
        assertEquals("alpha", TestWait.read(new File(dst, "a.txt")));
        assertEquals("gamma", TestWait.read(new File(dst, "c.txt")));
    }
}
