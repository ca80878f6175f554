package app.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.about.MainActivity;
import app.common.ViewIds2;
import app.dialog.ActiveConnections;
import app.util.StartedActivities;
import app.util.TestWait;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The playlists sheet creates, renames and deletes the user's playlists.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsFragmentTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    private static void answer(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(ViewIds2.nameInput);
        if (name != null) field.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void menu(ListView list, int row, int item) {
        list.getChildAt(row).findViewById(ViewIds2.moreButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void createsRenamesAndDeletesPlaylists() throws Exception {
        ActiveConnections.currentConnection = null;
        MainActivity activity = activities.start(Robolectric.buildActivity(MainActivity.class));
        PlaylistDao dao = new PlaylistDao(activity);
        PlaylistsFragment sheet = new PlaylistsFragment();
        sheet.show(activity.getSupportFragmentManager(), "PlaylistsFragment");
        TestWait.until(() -> sheet.getView() != null);
        ListView list = sheet.requireView().findViewById(ViewIds2.playlistList);

        sheet.requireView().findViewById(ViewIds2.addPlaylistButton).performClick();
        answer("Road");
        List<Playlist> saved = dao.getCreatedByUserPlaylists();
        assertEquals(1, saved.size());
        assertEquals("Road", saved.get(0).getTitle());
        TestWait.until(() -> list.getChildCount() >= 1
                && "Road".equals(((TextView) list.getChildAt(0).findViewById(ViewIds2.titleView)).getText().toString()));

        menu(list, 0, ViewIds2.renamePlaylistItem);
        answer("Trip");
        assertEquals("Trip", dao.getPlaylist(saved.get(0).getId()).getTitle());
        TestWait.until(() -> "Trip".equals(((TextView) list.getChildAt(0).findViewById(ViewIds2.titleView)).getText().toString()));

        menu(list, 0, ViewIds2.deletePlaylistItem);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dao.getCreatedByUserPlaylists().isEmpty());
        TestWait.until(() -> list.getAdapter().getCount() == 1); // only the footer row is left
    }
}
