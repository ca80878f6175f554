package app.common;

import com.alrinex.fileexplorer.R;

public final class ColorIds {
    public static final int accentColor = R.color.accentColor;
    public static final int colorBackground = R.color.colorBackground;
    public static final int colorDefault = R.color.colorDefault;
    public static final int colorSelected = R.color.colorSelected;
    public static final int dialogBackground = R.color.dialogBackground;
    public static final int dragBorder = R.color.dragBorder;
    public static final int focused = R.color.focused;
    public static final int systemBar = R.color.systemBar;
    public static final int systemBarColor = R.color.systemBarColor;
    public static final int text_disabled = R.color.text_disabled;
    public static final int viewerBackground = R.color.viewerBackground;
}
