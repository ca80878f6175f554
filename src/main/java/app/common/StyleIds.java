package app.common;

import com.alrinex.fileexplorer.R;

public final class StyleIds {
    public static final int fullScreenDialog = R.style.fullScreenDialog;
    public static final int lyricLineActive = R.style.lyricLineActive;
    public static final int lyricLineNormal = R.style.lyricLineNormal;
    public static final int optionsDialog = R.style.optionsDialog;
    public static final int styleA = R.raw.msal_config;
}
