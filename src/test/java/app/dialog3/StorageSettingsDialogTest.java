package app.dialog3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.about.MainActivity;
import app.prefs.AppPreferences;
import app.util.StartedActivities;

import com.alrinex.fileexplorer.ui.UsbMonitorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** USB drive detection switched in the storage settings takes effect when the dialog closes. */
@RunWith(RobolectricTestRunner.class)
public class StorageSettingsDialogTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    @Test
    public void usbDetectionAppliedOnBack() {
        MainActivity activity = activities.start(Robolectric.buildActivity(MainActivity.class));
        StorageSettingsDialog dialog = new StorageSettingsDialog();
        dialog.show(activity.getSupportFragmentManager(), "FileManagerSettingsFragment");
        shadowOf(Looper.getMainLooper()).idle();
        AppPreferences.putBooleanPref(activity, "detect_usb_drive", true);
        dialog.requireDialog().cancel(); // back, as on a TV or tablet where the close button is hidden
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(activity, UsbMonitorActivity.class)));
    }
}
