package photo.editor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;

import app.about.MainActivity;
import app.common.ViewIds2;
import app.storage.ServerRepository;
import app.util.TestWait;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import app.util.StartedActivities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The photo editor crops a picture to a square and saves it over the file; recreated, it closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    @Test
    public void cropsToASquareAndSaves() throws Exception {
        File file = picture();
        MainActivity activity = activities.start(Robolectric.buildActivity(MainActivity.class));
        ServerInfo local = new ServerRepository(activity).getServerInfo("Local~InternalStorage");
        PhotoEditFragment editor = new PhotoEditFragment(local, Metadata.createLocal(file.getPath(), false));
        AtomicReference<Boolean> saved = new AtomicReference<>();
        editor.setListener((m, ok) -> saved.set(ok));
        editor.show(activity.getSupportFragmentManager(), "PhotoEditFragment");
        TestWait.until(() -> editor.getView() != null && editor.getView().findViewById(ViewIds2.aspectButton) != null
                && editor.getView().findViewById(ViewIds2.aspectButton).isShown());

        editor.getView().findViewById(ViewIds2.aspectButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(ViewIds2.squareItem));
        TestWait.until(() -> true);

        // the bar's last button is OK
        ViewGroup bar = (ViewGroup) ((ViewGroup) editor.getView()).getChildAt(0);
        ((Button) bar.getChildAt(bar.getChildCount() - 1)).performClick();
        TestWait.until(() -> saved.get() != null);
        assertTrue(saved.get());
        Bitmap result = BitmapFactory.decodeFile(file.getPath());
        assertTrue(Math.abs(result.getWidth() - result.getHeight()) <= 2);
        assertTrue(Math.abs(result.getHeight() - 300) <= 2);
        // the square is the middle of the picture: red on the left, blue on the right
        assertEquals(Color.RED, result.getPixel(5, 150));
        assertEquals(Color.BLUE, result.getPixel(result.getWidth() - 5, 150));
    }

    /** The editor recreated by the system, on its crop page or its filter page, closes. */
    @Test
    public void recreatedEditorCloses() throws Exception {
        File file = picture();
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000; // the filter page's image view needs OpenGL ES 2
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gles2);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        activities.start(controller);
        for (boolean filterPage : new boolean[] {false, true}) {
            MainActivity activity = controller.get();
            PhotoEditFragment editor = new PhotoEditFragment(new ServerRepository(activity).getServerInfo("Local~InternalStorage"),
                    Metadata.createLocal(file.getPath(), false));
            editor.show(activity.getSupportFragmentManager(), "PhotoEditFragment");
            TestWait.until(() -> editor.getView() != null && editor.getView().findViewById(ViewIds2.aspectButton) != null);
            if (filterPage) {
                ViewGroup bar = (ViewGroup) ((ViewGroup) editor.getView()).getChildAt(0);
                bar.getChildAt(2).performClick();
                TestWait.until(() -> editor.getView().findViewById(ViewIds2.gpuImageView) != null);
            }
            controller.recreate();
            TestWait.until(() -> true);
            assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("PhotoEditFragment"));
        }
    }

    /** A 400 by 300 picture, red on its left half and blue on its right. */
    private static File picture() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "edit-" + System.nanoTime());
        dir.mkdirs();
        File file = new File(dir, "wide.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        canvas.drawRect(200, 0, 400, 300, blue);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
