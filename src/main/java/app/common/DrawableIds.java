package app.common;

import com.alrinex.fileexplorer.R;

public final class DrawableIds {
    public static final int album_icon = R.drawable.album_icon;
    public static final int btn_favorite = R.drawable.btn_favorite;
    public static final int btn_pause = R.drawable.btn_pause;
    public static final int btn_play = R.drawable.btn_play;
    public static final int btn_unfavorite = R.drawable.btn_unfavorite;
    public static final int icPause = R.drawable.ic_pause;
    public static final int icPlay = R.drawable.ic_play;
    public static final int info_circle_256 = R.drawable.info_circle_256;
    public static final int openWithChoices = R.array.openWithChoices;
    public static final int serverMenuItems = R.array.serverMenuItems;
    public static final int viewerChoices = R.array.viewerChoices;
}
