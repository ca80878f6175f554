package app.common;

import com.alrinex.fileexplorer.R;

public final class MenuRes {
    public static final int aspectRatioMenu = R.menu.aspect_ratio_menu;
    public static final int favoriteMenu = R.menu.favorite_menu;
    public static final int homeMenu = R.menu.home_menu;
    public static final int mainMenu = R.menu.main_menu;
    public static final int menuEdit = R.menu.menu_edit;
    public static final int menuMain = R.menu.menu_main;
    public static final int menuPopup = R.menu.menu_popup;
    public static final int menu_main_v4 = R.menu.menu_main_v4;
    public static final int menu_recents_v4 = R.menu.menu_recents_v4;
    public static final int menu_sort_v4 = R.menu.menu_sort_v4;
    public static final int menu_transfer_item = R.menu.menu_transfer_item;
    public static final int playlistItemMenu = R.menu.playlist_item_menu;
    public static final int playlistMenu = R.menu.playlist_menu;
    public static final int search_item_popup = R.menu.search_item_popup;
    public static final int serverMenu = R.menu.server_menu;
    public static final int speedMenu = R.menu.speed_menu;
    public static final int sync_direction_menu = R.menu.sync_direction_menu;
    public static final int textEditorMenu = R.menu.text_editor_menu;
    public static final int viewerMenu = R.menu.viewer_menu;
}
