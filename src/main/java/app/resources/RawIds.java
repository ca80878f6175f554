/*
 * Exposes a single fixed integer identifier as a static final constant.
 */
package app.resources;

public final class RawIds
{
    public static final int rawId = 2131624312;
}
