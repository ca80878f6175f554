package app.common;

import com.alrinex.fileexplorer.R;

public final class LayoutIds {
    public static final int brightnessOverlay = R.layout.brightness_overlay;
    public static final int connectionTypeDialog = R.layout.connection_type_dialog;
    public static final int dialog_file_search = R.layout.dialog_file_search;
    public static final int dialog_servertest = R.layout.dialog_servertest;
    public static final int dialog_transfdetail_x1 = R.layout.dialog_transfdetail_x1;
    public static final int dialog_wol = R.layout.dialog_wol;
    public static final int globalEdition = R.bool.globalEdition;
    public static final int gridItem = R.layout.grid_item;
    public static final int is_large_display = R.bool.is_large_display;
    public static final int is_tablet = R.bool.is_tablet;
    public static final int layout_main_tv = R.layout.layout_main_tv;
    public static final int layout_recent = R.layout.layout_recent;
    public static final int listItem = R.layout.list_item;
    public static final int mpvPlayerView = R.layout.mpv_player_view;
    public static final int music_fragment_controls = R.layout.music_fragment_controls;
    public static final int music_fragment_now_playing_notif_med = R.layout.music_fragment_now_playing_notif_med;
    public static final int music_fragment_now_playing_notif_small = R.layout.music_fragment_now_playing_notif_small;
    public static final int music_fragment_queue = R.layout.music_fragment_queue;
    public static final int music_queue_item = R.layout.music_queue_item;
    public static final int music_queue_null_item = R.layout.music_queue_null_item;
    public static final int nearbyReceiveDialog = R.layout.nearby_receive_dialog;
    public static final int nearbyReceiveFooter = R.layout.nearby_receive_footer;
    public static final int nearbyTransferItem = R.layout.nearby_transfer_item;
    public static final int notificationEnabled = R.bool.notificationEnabled;
    public static final int seekOverlay = R.layout.seek_overlay;
    public static final int settingsMenuDialog = R.layout.settings_menu_dialog;
    public static final int textSettingsDialog = R.layout.text_settings_dialog;
    public static final int transferListDialog = R.layout.transfer_list_dialog;
    public static final int transferListFooter = R.layout.transfer_list_footer;
    public static final int transferProgressDialog = R.layout.transfer_progress_dialog;
    public static final int useSubscriptionStore = R.bool.useSubscriptionStore;
    public static final int videoPlayerDialog = R.layout.video_player_dialog;
    public static final int videoSettingsDialog = R.layout.video_settings_dialog;
    public static final int volumeOverlay = R.layout.volume_overlay;
}
