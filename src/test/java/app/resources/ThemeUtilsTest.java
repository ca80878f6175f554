package app.resources;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.TypedValue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {
    @Test
    public void resolvesTheThemeAttribute() {
        Context context = RuntimeEnvironment.getApplication();
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(AttrIds.themeAttrId, value, true);
        assertEquals(value.data, ThemeUtils.resolveThemeAttribute(context));
    }
}
