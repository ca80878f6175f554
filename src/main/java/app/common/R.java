package app.common;

/** The app resources the code reads through this name, by kind. */
public final class R {
    public static final class bool {
        public static final int layoutB = com.alrinex.fileexplorer.R.bool.layoutB;
    }
    public static final class drawable {
        public static final int baseline_account_box_24 = com.alrinex.fileexplorer.R.drawable.baseline_account_box_24;
        public static final int ic_android_32dp = com.alrinex.fileexplorer.R.drawable.ic_android_32dp;
        public static final int ic_box_check_accent_32dp = com.alrinex.fileexplorer.R.drawable.ic_box_check_accent_32dp;
        public static final int ic_box_empty_gray_32dp = com.alrinex.fileexplorer.R.drawable.ic_box_empty_gray_32dp;
        public static final int ic_folder = com.alrinex.fileexplorer.R.drawable.ic_folder;
        public static final int img_fireworks_background = com.alrinex.fileexplorer.R.drawable.img_fireworks_background;
        public static final int img_promo_background = com.alrinex.fileexplorer.R.drawable.img_promo_background;
        public static final int img_xmas_hat_background = com.alrinex.fileexplorer.R.drawable.img_xmas_hat_background;
    }
    public static final class id {
        public static final int action_empty_trash = com.alrinex.fileexplorer.R.id.action_empty_trash;
        public static final int action_grid_layout = com.alrinex.fileexplorer.R.id.action_grid_layout;
        public static final int action_list_layout = com.alrinex.fileexplorer.R.id.action_list_layout;
        public static final int action_search = com.alrinex.fileexplorer.R.id.action_search;
        public static final int backup_toolbar = com.alrinex.fileexplorer.R.id.backup_toolbar;
        public static final int close_button = com.alrinex.fileexplorer.R.id.close_button;
        public static final int contact_support_button = com.alrinex.fileexplorer.R.id.contact_support_button;
        public static final int coupon_button = com.alrinex.fileexplorer.R.id.coupon_button;
        public static final int coupon_container = com.alrinex.fileexplorer.R.id.coupon_container;
        public static final int coupon_expiration_text = com.alrinex.fileexplorer.R.id.coupon_expiration_text;
        public static final int design_bottom_sheet = com.alrinex.fileexplorer.R.id.design_bottom_sheet;
        public static final int drag_file_info_layout = com.alrinex.fileexplorer.R.id.drag_file_info_layout;
        public static final int drag_name = com.alrinex.fileexplorer.R.id.drag_name;
        public static final int drag_num_selected = com.alrinex.fileexplorer.R.id.drag_num_selected;
        public static final int drag_preview = com.alrinex.fileexplorer.R.id.drag_preview;
        public static final int fragment_container = com.alrinex.fileexplorer.R.id.fragment_container;
        public static final int item_checkbox = com.alrinex.fileexplorer.R.id.item_checkbox;
        public static final int item_checkbox_g = com.alrinex.fileexplorer.R.id.item_checkbox_g;
        public static final int item_empty = com.alrinex.fileexplorer.R.id.item_empty;
        public static final int item_icon = com.alrinex.fileexplorer.R.id.item_icon;
        public static final int item_icon_g = com.alrinex.fileexplorer.R.id.item_icon_g;
        public static final int item_modified = com.alrinex.fileexplorer.R.id.item_modified;
        public static final int item_modified_g = com.alrinex.fileexplorer.R.id.item_modified_g;
        public static final int item_options = com.alrinex.fileexplorer.R.id.item_options;
        public static final int item_options_g = com.alrinex.fileexplorer.R.id.item_options_g;
        public static final int item_pin = com.alrinex.fileexplorer.R.id.item_pin;
        public static final int item_pin_g = com.alrinex.fileexplorer.R.id.item_pin_g;
        public static final int item_size = com.alrinex.fileexplorer.R.id.item_size;
        public static final int item_size_g = com.alrinex.fileexplorer.R.id.item_size_g;
        public static final int item_status = com.alrinex.fileexplorer.R.id.item_status;
        public static final int item_text = com.alrinex.fileexplorer.R.id.item_text;
        public static final int item_text_g = com.alrinex.fileexplorer.R.id.item_text_g;
        public static final int lifetime_button = com.alrinex.fileexplorer.R.id.lifetime_button;
        public static final int lifetime_original_price = com.alrinex.fileexplorer.R.id.lifetime_original_price;
        public static final int monthly_button = com.alrinex.fileexplorer.R.id.monthly_button;
        public static final int privacy_policy_button = com.alrinex.fileexplorer.R.id.privacy_policy_button;
        public static final int progressBar = com.alrinex.fileexplorer.R.id.progressBar;
        public static final int progress_bar = com.alrinex.fileexplorer.R.id.progress_bar;
        public static final int progress_info = com.alrinex.fileexplorer.R.id.progress_info;
        public static final int promo_background = com.alrinex.fileexplorer.R.id.promo_background;
        public static final int promo_close_button = com.alrinex.fileexplorer.R.id.promo_close_button;
        public static final int promo_redeem_button = com.alrinex.fileexplorer.R.id.promo_redeem_button;
        public static final int promo_title = com.alrinex.fileexplorer.R.id.promo_title;
        public static final int purchase_progress = com.alrinex.fileexplorer.R.id.purchase_progress;
        public static final int rv_all_backups = com.alrinex.fileexplorer.R.id.rv_all_backups;
        public static final int store_detail_text = com.alrinex.fileexplorer.R.id.store_detail_text;
        public static final int store_notice_text = com.alrinex.fileexplorer.R.id.store_notice_text;
        public static final int terms_button = com.alrinex.fileexplorer.R.id.terms_button;
        public static final int yearly_button = com.alrinex.fileexplorer.R.id.yearly_button;
        public static final int yearly_original_price = com.alrinex.fileexplorer.R.id.yearly_original_price;
    }
    public static final class layout {
        public static final int fragment_storage_list = com.alrinex.fileexplorer.R.layout.fragment_storage_list;
        public static final int qz__copy_by_year = com.alrinex.fileexplorer.R.layout.qz__copy_by_year;
        public static final int qz_historical_exif = com.alrinex.fileexplorer.R.layout.qz_historical_exif;
        public static final int qz_inline_media_image = com.alrinex.fileexplorer.R.layout.qz_inline_media_image;
        public static final int qz_safe_area = com.alrinex.fileexplorer.R.layout.qz_safe_area;
        public static final int row_item_primary = com.alrinex.fileexplorer.R.layout.row_item_primary;
        public static final int row_item_primary_grid = com.alrinex.fileexplorer.R.layout.row_item_primary_grid;
    }
    public static final class menu {
        public static final int main_actions = com.alrinex.fileexplorer.R.menu.main_actions;
        public static final int metadata_trash_options = com.alrinex.fileexplorer.R.menu.metadata_trash_options;
    }
    public static final class string {
        public static final int app_name = com.alrinex.fileexplorer.R.string.app_name;
        public static final int billing_unavailable = com.alrinex.fileexplorer.R.string.billing_unavailable;
        public static final int cancel = com.alrinex.fileexplorer.R.string.cancel;
        public static final int coupon_expiration_format = com.alrinex.fileexplorer.R.string.coupon_expiration_format;
        public static final int coupon_retrieve_failed = com.alrinex.fileexplorer.R.string.coupon_retrieve_failed;
        public static final int documents = com.alrinex.fileexplorer.R.string.documents;
        public static final int empty_trash = com.alrinex.fileexplorer.R.string.empty_trash;
        public static final int empty_trash_info = com.alrinex.fileexplorer.R.string.empty_trash_info;
        public static final int error_title = com.alrinex.fileexplorer.R.string.error_title;
        public static final int images = com.alrinex.fileexplorer.R.string.images;
        public static final int in_progress = com.alrinex.fileexplorer.R.string.in_progress;
        public static final int month = com.alrinex.fileexplorer.R.string.month;
        public static final int music = com.alrinex.fileexplorer.R.string.music;
        public static final int promo_black_friday_title = com.alrinex.fileexplorer.R.string.promo_black_friday_title;
        public static final int promo_cyber_monday_title = com.alrinex.fileexplorer.R.string.promo_cyber_monday_title;
        public static final int promo_default_title = com.alrinex.fileexplorer.R.string.promo_default_title;
        public static final int promo_double_eleven_title = com.alrinex.fileexplorer.R.string.promo_double_eleven_title;
        public static final int promo_mid_season_title = com.alrinex.fileexplorer.R.string.promo_mid_season_title;
        public static final int promo_new_year_title = com.alrinex.fileexplorer.R.string.promo_new_year_title;
        public static final int promo_summer_title = com.alrinex.fileexplorer.R.string.promo_summer_title;
        public static final int promo_xmas_title = com.alrinex.fileexplorer.R.string.promo_xmas_title;
        public static final int purchase_failed = com.alrinex.fileexplorer.R.string.purchase_failed;
        public static final int queued = com.alrinex.fileexplorer.R.string.queued;
        public static final int remove = com.alrinex.fileexplorer.R.string.remove;
        public static final int store_detail_format = com.alrinex.fileexplorer.R.string.store_detail_format;
        public static final int store_notice_format = com.alrinex.fileexplorer.R.string.store_notice_format;
        public static final int subscriptions_not_supported = com.alrinex.fileexplorer.R.string.subscriptions_not_supported;
        public static final int support_email_subject = com.alrinex.fileexplorer.R.string.support_email_subject;
        public static final int sync = com.alrinex.fileexplorer.R.string.sync;
        public static final int text_dcim = com.alrinex.fileexplorer.R.string.text_dcim;
        public static final int text_download = com.alrinex.fileexplorer.R.string.text_download;
        public static final int text_empty_file_list = com.alrinex.fileexplorer.R.string.text_empty_file_list;
        public static final int text_empty_search_result = com.alrinex.fileexplorer.R.string.text_empty_search_result;
        public static final int text_file = com.alrinex.fileexplorer.R.string.text_file;
        public static final int text_files = com.alrinex.fileexplorer.R.string.text_files;
        public static final int text_folder = com.alrinex.fileexplorer.R.string.text_folder;
        public static final int text_folders = com.alrinex.fileexplorer.R.string.text_folders;
        public static final int text_synced = com.alrinex.fileexplorer.R.string.text_synced;
        public static final int trash = com.alrinex.fileexplorer.R.string.trash;
        public static final int trash_emptied = com.alrinex.fileexplorer.R.string.trash_emptied;
        public static final int upload = com.alrinex.fileexplorer.R.string.upload;
        public static final int videos = com.alrinex.fileexplorer.R.string.videos;
        public static final int year = com.alrinex.fileexplorer.R.string.year;
    }
    public static final class style {
        public static final int AppTheme_DialogActivity_AlertDialog = com.alrinex.fileexplorer.R.style.AppTheme_DialogActivity_AlertDialog;
    }
}
