package app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import app.about.MainActivity;
import app.common.ViewIds2;
import app.dialog.FileActions;
import app.storage.ServerRepository;
import app.util.TestWait;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.util.StartedActivities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Opening a picture shows the folder's images in the pager, decoded from the files; the menu starts
 * a slideshow that shows them in turn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    static File image(File dir, String name, int color, Bitmap.CompressFormat format) throws Exception {
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(format, 95, out);
        }
        return f;
    }

    static Bitmap shown(View page, int id) {
        Drawable d = ((ImageView) page.findViewById(id)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    static boolean isColor(Bitmap b, int color) {
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Math.abs(Color.red(p) - Color.red(color)) < 8 && Math.abs(Color.blue(p) - Color.blue(color)) < 8;
    }

    @Test
    public void pagesThroughTheFolderAndRunsASlideshow() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "gallery-" + System.nanoTime());
        List<Metadata> files = new ArrayList<>();
        files.add(Metadata.createLocal(image(dir, "red.png", Color.RED, Bitmap.CompressFormat.PNG).getPath(), false));
        files.add(Metadata.createLocal(TestWait.write(dir, "notes.txt", "x").getPath(), false));
        files.add(Metadata.createLocal(image(dir, "blue.jpg", Color.BLUE, Bitmap.CompressFormat.JPEG).getPath(), false));

        MainActivity activity = activities.start(Robolectric.buildActivity(MainActivity.class));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("slideshow_interval", "1").commit();
        Fragment host = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        ServerInfo local = new ServerRepository(activity).getServerInfo("Local~InternalStorage");
        new FileActions(activity, host, local, Metadata.createLocal(dir.getPath(), true), files).open(files.get(0));

        TestWait.until(() -> activity.getSupportFragmentManager().findFragmentByTag("PhotoGalleryFragment") != null);
        ImageViewerFragment viewer = (ImageViewerFragment) activity.getSupportFragmentManager().findFragmentByTag("PhotoGalleryFragment");
        View root = viewer.requireView();
        ViewPager pager = root.findViewById(ViewIds2.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("red.png", ((TextView) root.findViewById(ViewIds2.titleTextView)).getText().toString());
        TestWait.until(() -> pager.getChildCount() == 2 && shown(pager.getChildAt(0), ViewIds2.photoView) != null
                && shown(pager.getChildAt(1), ViewIds2.photoView) != null);
        assertTrue(isColor(shown(pager.getChildAt(0), ViewIds2.photoView), Color.RED));
        assertTrue(isColor(shown(pager.getChildAt(1), ViewIds2.photoView), Color.BLUE));

        pager.setCurrentItem(1);
        TestWait.until(() -> "blue.jpg".equals(((TextView) root.findViewById(ViewIds2.titleTextView)).getText().toString()));

        root.findViewById(ViewIds2.menuButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(ViewIds2.slideshowItem));
        TestWait.until(() -> viewer.getChildFragmentManager().findFragmentByTag("SlideshowFragment") != null
                && viewer.getChildFragmentManager().findFragmentByTag("SlideshowFragment").getView() != null);
        SlideshowFragment slideshow = (SlideshowFragment) viewer.getChildFragmentManager().findFragmentByTag("SlideshowFragment");
        View slides = slideshow.requireView();
        // starts at the selected picture, then moves on to the next one
        TestWait.until(() -> shown(slides, ViewIds2.slideImage) != null && isColor(shown(slides, ViewIds2.slideImage), Color.BLUE));
        TestWait.until(() -> shown(slides, ViewIds2.slideImage) != null && isColor(shown(slides, ViewIds2.slideImage), Color.RED));
        slides.findViewById(ViewIds2.closeButton).performClick();
        TestWait.until(() -> viewer.getChildFragmentManager().findFragmentByTag("SlideshowFragment") == null);
    }
}
