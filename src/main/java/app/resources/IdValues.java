/*
 * Holds one fixed integer identifier as a public compile-time constant.
 */
package app.resources;

public final class IdValues
{
    public static final int viewId = 2131428940;
}
