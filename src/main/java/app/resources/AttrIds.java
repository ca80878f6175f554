/*
 * Holds the attribute identifier that ThemeUtils resolves against the theme.
 */
package app.resources;

public final class AttrIds
{
    public static final int themeAttrId = 2130968861;
}
