/*
 * Resolves AttrIds.themeAttrId against the context's current theme, following references, and
 * returns the raw data field of the resolved value.
 */
package app.resources;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class ThemeUtils {

    public static int resolveThemeAttribute(Context context) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(AttrIds.themeAttrId, typedValue, true);
        return typedValue.data;
    }
}
