package app.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts a test's activities and destroys them after the test, also when it fails. An activity left
 * running would outlive its test: a later test that switches AppCompat's night mode (as
 * TvMainActivity does) then recreates it in an environment it no longer belongs to.
 */
public class StartedActivities extends ExternalResource {

    private final List<ActivityController<?>> started = new ArrayList<>();

    public <T extends Activity> T start(ActivityController<T> controller) {
        started.add(controller);
        return controller.setup().get();
    }

    @Override
    protected void after() {
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).close();
        }
        started.clear();
    }
}
