package app.common;

import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import androidx.appcompat.view.ContextThemeWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Inflates every layout and menu that the resource holder classes name. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private static final Class<?>[] HOLDERS = {StringIds.class, ViewIds.class, ViewIds2.class, LayoutIds.class,
            LayoutIds2.class, ColorIds.class, DrawableIds.class, StyleIds.class, MenuRes.class, ResourceXml.class,
            ResourceIds.class, ResourceIdsPrimary.class, ResourceIdsSecondary.class, R.layout.class, R.menu.class,
            app.util.ResourceIds.class};

    @Test
    public void everyLayoutAndMenuInflates() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                com.alrinex.fileexplorer.R.style.AppTheme);
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000; // the photo filter view needs OpenGL ES 2.0
        Shadows.shadowOf(context.getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gles2);
        Set<Integer> ids = new TreeSet<>();
        for (Class<?> holder : HOLDERS) {
            for (Field field : holder.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                    ids.add(field.getInt(null));
                }
            }
        }
        List<String> failures = new ArrayList<>();
        int layouts = 0, menus = 0;
        for (int id : ids) {
            String type;
            try {
                type = context.getResources().getResourceTypeName(id);
            } catch (RuntimeException e) {
                continue; // a numeric id of another kind that no layout or menu uses
            }
            String name = context.getResources().getResourceEntryName(id);
            try {
                if (type.equals("layout")) {
                    LayoutInflater.from(context).inflate(id, new FrameLayout(context), false);
                    layouts++;
                } else if (type.equals("menu")) {
                    new PopupMenu(context, new View(context)).inflate(id);
                    menus++;
                }
            } catch (Throwable e) {
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failures.add(type + "/" + name + ": " + cause);
            }
        }
        assertTrue(layouts > 0 && menus > 0);
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }
}
