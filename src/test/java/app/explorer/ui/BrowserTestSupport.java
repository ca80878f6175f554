package app.explorer.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import app.storage.ServerRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.util.StartedActivities;
import org.robolectric.Robolectric;

/** Hosts the browser's fragments in a plain AppCompat activity and makes folders of test files. */
public class BrowserTestSupport {

    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    public static Host host(StartedActivities activities) {
        return activities.start(Robolectric.buildActivity(Host.class));
    }

    public static ServerInfo internalStorage(Host host) {
        return new ServerRepository(host).getServerInfo("Local~InternalStorage");
    }

    /** A folder under external storage holding the named entries; names ending in "/" are folders. */
    public static File folder(String name, String... entries) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        dir.mkdirs();
        for (String entry : entries) {
            File f = new File(dir, entry);
            if (entry.endsWith("/")) {
                f.mkdirs();
            } else {
                f.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(f)) {
                    out.write(new byte[entry.length()]);
                }
            }
        }
        return dir;
    }

    public static FolderListFragment open(Host host, ServerInfo server, Metadata folder) {
        FolderListFragment fragment = new FolderListFragment();
        fragment.serverInfo = server;
        fragment.folderMetadata = folder;
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "folder").commitNow();
        return fragment;
    }

    public static v4.FileListAdapter adapter(Fragment fragment) {
        return (v4.FileListAdapter) list(fragment).getAdapter();
    }

    public static androidx.recyclerview.widget.RecyclerView list(Fragment fragment) {
        return ((FolderListFragment) fragment).recyclerView;
    }

    /** Picks an action of the folder's toolbar menu. */
    public static void action(FolderListFragment fragment, int id) {
        fragment.toolbar.getMenu().performIdentifierAction(id, 0);
    }

    public static List<String> names(v4.FileListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (Metadata m : adapter.getItems()) {
            names.add(m.getName());
        }
        return names;
    }

    /** Lays the list out with the row at position on screen and returns that row. */
    public static android.view.View row(androidx.recyclerview.widget.RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollToPosition(position);
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Runs the main looper until the condition holds; background tasks post their results to it. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
