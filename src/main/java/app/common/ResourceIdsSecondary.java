/*
 * Exposes integer resource identifiers as shared constants: three fixed numeric IDs set once in a
 * static initializer, and five style IDs taken from the generated R.style class.
 */
package app.common;

public final class ResourceIdsSecondary
{
    /**
     * These are blank finals, so Java requires the static block below to assign each exactly once.
     */
    public static final int              resourceIdA;
    public static final int              resourceIdB;
    public static final int              resourceIdC;

    // Initialize the Resources ID attribute
    static
    {
        resourceIdA = 2132017161;
        resourceIdB = 2132017485;
        resourceIdC = 2132017486;
    }

    /**
     * Unlike the fields above, these are taken from the generated R.style constants rather than
     * written as literal numbers.
     */
    public static final int dialogStyle = com.alrinex.fileexplorer.R.style.dialogStyle;
    public static final int dialogTheme = com.alrinex.fileexplorer.R.style.dialogTheme;
    public static final int fullScreenDialogTheme = com.alrinex.fileexplorer.R.style.fullScreenDialogTheme;
    public static final int settingsDialogTheme = com.alrinex.fileexplorer.R.style.settingsDialogTheme;
    public static final int smallScreenDialog = com.alrinex.fileexplorer.R.style.smallScreenDialog;
}
