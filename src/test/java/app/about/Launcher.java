package app.about;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.drive.CloudServer;
import app.promo.AccountServer;

import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the cloud drives' stand-in on a free port of 127.0.0.1 with the
 * providers pointed at it, and the account stand-in with ApiClient pointed at it; then the activities
 * that the manifest names for MAIN/LAUNCHER and MAIN/LEANBACK_LAUNCHER, writes a PNG of each window to
 * target/screens/ and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        try (CloudServer cloud = new CloudServer(System.getProperty("user.name") + "@localhost").pointProviders();
             AccountServer account = new AccountServer(System.getProperty("user.name") + "@localhost", "secret").pointClient()) {
            System.out.println("== cloud stand-in for " + cloud.user + " at " + cloud.url);
            System.out.println("== account stand-in for " + account.email + " at " + account.url);
            show(Intent.CATEGORY_LAUNCHER, "main");
            show(Intent.CATEGORY_LEANBACK_LAUNCHER, "tv");
        }
    }

    private void show(String category, String name) throws Exception {
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(category)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(query, 0);
        String activityName = found.get(0).activityInfo.name;
        Intent intent = new Intent(query).setClassName(query.getPackage(), activityName);
        // The Leanback launcher exists on TV devices only, so that start runs on one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, Intent.CATEGORY_LEANBACK_LAUNCHER.equals(category));
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(activityName);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== " + activityName + " -> " + out.getAbsolutePath());
        printTexts(root);
        controller.close();
    }

    private void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
