/*
 * Holds two fixed integer identifiers as public compile-time constants.
 */
package app.resources;

public final class DrawableIds
{
    public static final int firstDrawableId = 2131231292;
    public static final int secondDrawableId = 2131231293;
}
