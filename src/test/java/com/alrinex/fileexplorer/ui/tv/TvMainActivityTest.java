package com.alrinex.fileexplorer.ui.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.leanback.tab.LeanbackTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.about.MainActivityTest;
import app.common.ResourceIdsPrimary;

/**
 * The manifest's Leanback launcher starts TvMainActivity behind the privacy policy, with its home,
 * favorites and recents tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class TvMainActivityTest {

    @Test
    public void leanbackLauncherShowsTabs() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo resolved = context.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(TvMainActivity.class.getName(), resolved.activityInfo.name);

        // The Leanback launcher exists on TV devices only.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        try (ActivityController<TvMainActivity> controller = Robolectric.buildActivity(TvMainActivity.class,
                launcher.setClassName(context, resolved.activityInfo.name))) {
            TvMainActivity activity = controller.setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            MainActivityTest.acceptPrivacyPolicy(activity);

            LeanbackTabLayout tabs = activity.findViewById(ResourceIdsPrimary.layout_main_tabbar);
            assertEquals(3, tabs.getTabCount());
            assertEquals(context.getString(ResourceIdsPrimary.titleHome), String.valueOf(tabs.getTabAt(0).getText()));
            assertEquals(context.getString(ResourceIdsPrimary.titleFavorites), String.valueOf(tabs.getTabAt(1).getText()));
            assertEquals(context.getString(ResourceIdsPrimary.titleRecents), String.valueOf(tabs.getTabAt(2).getText()));
            for (int i = 0; i < tabs.getTabCount(); i++) {
                tabs.selectTab(tabs.getTabAt(i));
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(tabs.getSelectedTabPosition() == i);
            }
            controller.recreate();
            assertNull("music stopped on turning", shadowOf(activity.getApplication()).getNextStoppedService());
        }
    }
}
