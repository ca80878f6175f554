package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import app.about.MainActivity;
import app.browse.FavoriteItem;
import app.browse.FavoritesDatabase;
import app.common.ViewIds2;
import app.storage.ServerRepository;
import app.util.TestWait;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.StartedActivities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Destination pickers: the folder list with create-folder and recents, the local file picker, the
 * source picker and the choice sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    private final File root = new File(System.getProperty("java.io.tmpdir"), "pick-" + System.nanoTime());

    @Test
    public void picksAFolderAndMakesOne() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        MainActivity activity = activities.start(Robolectric.buildActivity(MainActivity.class));
        FragmentManager fm = activity.getSupportFragmentManager();
        new File(root, "one").mkdirs();
        new File(root, "two").mkdirs();
        ServerInfo local = new ServerRepository(activity).getServerInfo("Local~InternalStorage");
        List<Metadata> picked = new ArrayList<>();

        FileListDialog folders = new FileListDialog();
        folders.setServerInfo(local);
        folders.setMetadata(Metadata.createLocal(root.getPath(), true));
        folders.setListener((server, folder) -> picked.add(folder));
        folders.show(fm, "FolderPickerFragment");
        TestWait.until(() -> folders.getView() != null
                && ((ListView) folders.getView().findViewById(ViewIds2.listView)).getCount() == 2);

        folders.getView().findViewById(ViewIds2.newFolderButton).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(ViewIds2.folderNameInput)).setText("made");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestWait.until(() -> new File(root, "made").isDirectory());

        folders.getView().findViewById(ViewIds2.selectButton).performClick();
        assertEquals(root, new File(picked.get(0).getPath()));
        List<FavoriteItem> recents = new FavoritesDatabase(activity).listFavorites(FavoriteItem.Category.RecentsOnPicker);
        assertTrue(recents.size() >= 1);

        List<Metadata> chosen = new ArrayList<>();
        TestWait.write(root, "x.txt", "x");
        LocalFilePickerFragment files = new LocalFilePickerFragment();
        files.setPath(root.getPath());
        files.setSelectionListener(chosen::addAll);
        files.show(fm, LocalFilePickerFragment.TAG);
        TestWait.until(() -> files.getView() != null && indexOf(files.getView().findViewById(ViewIds2.localPickerList), "x.txt") >= 0);
        ListView list = files.getView().findViewById(ViewIds2.localPickerList);
        list.performItemClick(null, indexOf(list, "x.txt"), 0);
        files.getView().findViewById(ViewIds2.localPickerSelectButton).performClick();
        assertEquals("x.txt", chosen.get(0).getName());

        new FavoritesDatabase(activity).insertEntry(Metadata.createLocal(new File(root, "one").getPath(), true),
                local, FavoriteItem.Category.Favorites);
        FavoritesDialog favorites = new FavoritesDialog();
        favorites.setListener((server, folder) -> picked.add(folder));
        favorites.show(fm, "FavoritesFragment");
        TestWait.until(() -> favorites.getView() != null
                && ((ListView) favorites.getView().findViewById(ViewIds2.favoritesList)).getCount() >= 1);
        ((ListView) favorites.getView().findViewById(ViewIds2.favoritesList)).performItemClick(null, 0, 0);
        TestWait.until(() -> findList(favorites) != null);
        findList(favorites).getView().findViewById(ViewIds2.selectButton).performClick();
        assertEquals(new File(root, "one"), new File(picked.get(picked.size() - 1).getPath()));

        SourcePickerFragment sources = new SourcePickerFragment();
        sources.setListener((server, folder) -> picked.add(folder));
        sources.show(fm, "LocationPickerFragment");
        TestWait.until(() -> sources.getView() != null);
    }

    private static FileListDialog findList(FavoritesDialog favorites) {
        for (androidx.fragment.app.Fragment f : favorites.getChildFragmentManager().getFragments()) {
            if (f instanceof FileListDialog && f.getView() != null) {
                return (FileListDialog) f;
            }
        }
        for (androidx.fragment.app.Fragment f : favorites.getParentFragmentManager().getFragments()) {
            if (f instanceof FileListDialog && f.getView() != null) {
                return (FileListDialog) f;
            }
        }
        return null;
    }

    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((Metadata) list.getItemAtPosition(i)).getName())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void choosesFromTheSheet() throws Exception {
        MainActivity activity = activities.start(Robolectric.buildActivity(MainActivity.class));
        List<ChoiceSheetFragment.Choice> items = new ArrayList<>();
        for (String name : Arrays.asList("UTF-8", "GB18030")) {
            ChoiceSheetFragment.Choice choice = new ChoiceSheetFragment.Choice();
            choice.setName(name);
            choice.setValue(name);
            items.add(choice);
        }
        List<Object> got = new ArrayList<>();
        ChoiceSheetFragment sheet = new ChoiceSheetFragment();
        sheet.setItems(items);
        sheet.setType(101);
        sheet.setListener((type, choice) -> got.add(choice.getValue()));
        sheet.show(activity.getSupportFragmentManager(), "ItemPickerFragment");
        TestWait.until(() -> sheet.getView() != null);
        ListView list = sheet.getView().findViewById(ViewIds2.choiceList);
        list.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList((Object) "GB18030"), got);
    }
}
