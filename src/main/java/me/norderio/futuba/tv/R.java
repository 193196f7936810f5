package me.norderio.futuba.tv;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int background_gradient_end = 0x7f06001e;
        public static int background_gradient_start = 0x7f06001f;
        public static int default_background = 0x7f060037;
        public static int fastlane_background = 0x7f060045;
        public static int search_opaque = 0x7f06009f;
        public static int selected_background = 0x7f0600a4;
    }

    public static final class dimen {

        private dimen() {
        }

        public static int player_button_padding = 0x7f07019f;
        public static int player_button_size = 0x7f0701a0;
        public static int player_button_spacing = 0x7f0701a1;
        public static int player_channel_icon_margin_end = 0x7f0701a2;
        public static int player_channel_icon_size = 0x7f0701a3;
        public static int player_channel_padding_end = 0x7f0701a4;
        public static int player_channel_padding_start = 0x7f0701a5;
        public static int player_channel_padding_vertical = 0x7f0701a6;
        public static int player_channel_row_margin_bottom = 0x7f0701a7;
        public static int player_channel_text_size = 0x7f0701a8;
        public static int player_controls_padding_bottom = 0x7f0701a9;
        public static int player_controls_padding_horizontal = 0x7f0701aa;
        public static int player_download_status_margin_bottom = 0x7f0701ab;
        public static int player_download_status_progress_height = 0x7f0701ac;
        public static int player_download_status_progress_margin_start = 0x7f0701ad;
        public static int player_download_status_text_size = 0x7f0701ae;
        public static int player_gradient_height = 0x7f0701af;
        public static int player_progress_size = 0x7f0701b0;
        public static int player_quality_check_size = 0x7f0701b1;
        public static int player_quality_item_height = 0x7f0701b2;
        public static int player_quality_item_padding_horizontal = 0x7f0701b3;
        public static int player_quality_sidebar_margin_end = 0x7f0701b4;
        public static int player_quality_sidebar_padding_bottom = 0x7f0701b5;
        public static int player_quality_sidebar_padding_horizontal = 0x7f0701b6;
        public static int player_quality_sidebar_padding_top = 0x7f0701b7;
        public static int player_quality_sidebar_title_margin_bottom = 0x7f0701b8;
        public static int player_quality_sidebar_width = 0x7f0701b9;
        public static int player_quality_text_size = 0x7f0701ba;
        public static int player_quality_title_text_size = 0x7f0701bb;
        public static int player_recommendation_image_height = 0x7f0701bc;
        public static int player_recommendation_item_padding = 0x7f0701bd;
        public static int player_recommendation_item_width = 0x7f0701be;
        public static int player_recommendation_title_margin_top = 0x7f0701bf;
        public static int player_recommendation_title_text_size = 0x7f0701c0;
        public static int player_recommendations_info_channel_margin_top = 0x7f0701c1;
        public static int player_recommendations_info_channel_text_size = 0x7f0701c2;
        public static int player_recommendations_info_description_margin_top = 0x7f0701c3;
        public static int player_recommendations_info_description_text_size = 0x7f0701c4;
        public static int player_recommendations_info_padding = 0x7f0701c5;
        public static int player_recommendations_info_title_text_size = 0x7f0701c6;
        public static int player_recommendations_info_width = 0x7f0701c7;
        public static int player_recommendations_list_height = 0x7f0701c8;
        public static int player_recommendations_list_margin_start = 0x7f0701c9;
        public static int player_recommendations_list_margin_top = 0x7f0701ca;
        public static int player_recommendations_list_padding_horizontal = 0x7f0701cb;
        public static int player_recommendations_margin_top = 0x7f0701cc;
        public static int player_recommendations_title_text_size = 0x7f0701cd;
        public static int player_seekbar_height = 0x7f0701ce;
        public static int player_seekbar_margin_horizontal = 0x7f0701cf;
        public static int player_seekbar_track_height = 0x7f0701d0;
        public static int player_time_text_size = 0x7f0701d1;
        public static int player_title_margin_bottom = 0x7f0701d2;
        public static int player_title_text_size = 0x7f0701d3;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int app_icon_your_company = 0x7f080056;
        public static int channel_badge_bg = 0x7f08005f;
        public static int default_background = 0x7f080073;
        public static int download_item_bg = 0x7f080074;
        public static int download_progress = 0x7f080075;
        public static int gradient_bottom = 0x7f0800c9;
        public static int gradient_top = 0x7f0800ca;
        public static int ic_check = 0x7f0800d2;
        public static int ic_download = 0x7f0800d3;
        public static int ic_error = 0x7f0800d4;
        public static int ic_forward = 0x7f0800d5;
        public static int ic_forward_10 = 0x7f0800d6;
        public static int ic_menu_home = 0x7f0800d7;
        public static int ic_pause = 0x7f0800d8;
        public static int ic_pause_yt = 0x7f0800d9;
        public static int ic_play = 0x7f0800da;
        public static int ic_play_yt = 0x7f0800db;
        public static int ic_quality = 0x7f0800dc;
        public static int ic_replay_10 = 0x7f0800dd;
        public static int ic_rewind = 0x7f0800de;
        public static int ic_settings = 0x7f0800df;
        public static int ic_verified = 0x7f0800e0;
        public static int mini_progress_rutube = 0x7f080113;
        public static int movie = 0x7f080114;
        public static int player_button_bg = 0x7f080122;
        public static int quality_item_bg = 0x7f080124;
        public static int seekbar_rutube = 0x7f080125;
        public static int seekbar_thumb_rutube = 0x7f080126;
        public static int sidebar_background = 0x7f080127;
        public static int tv_button_background = 0x7f08012a;
        public static int tv_seekbar_background = 0x7f08012b;
        public static int tv_seekbar_progress = 0x7f08012c;
        public static int tv_seekbar_thumb = 0x7f08012d;
        public static int yt_mini_progress = 0x7f08012e;
        public static int yt_seekbar_progress = 0x7f08012f;
        public static int yt_seekbar_thumb = 0x7f080130;
    }

    public static final class id {

        private id() {
        }

        public static int action_search = 0x7f0b0041;
        public static int action_settings = 0x7f0b0042;
        public static int btn_download = 0x7f0b0065;
        public static int btn_forward = 0x7f0b0066;
        public static int btn_play_pause = 0x7f0b0067;
        public static int btn_quality = 0x7f0b0068;
        public static int btn_rewind = 0x7f0b0069;
        public static int channel_name = 0x7f0b0070;
        public static int channel_row = 0x7f0b0071;
        public static int controls_overlay = 0x7f0b0086;
        public static int current_time = 0x7f0b0087;
        public static int details_fragment = 0x7f0b0092;
        public static int download_icon = 0x7f0b009f;
        public static int download_progress = 0x7f0b00a0;
        public static int download_quality_list = 0x7f0b00a1;
        public static int download_quality_sidebar = 0x7f0b00a2;
        public static int download_status = 0x7f0b00a3;
        public static int download_status_container = 0x7f0b00a4;
        public static int download_status_progress = 0x7f0b00a5;
        public static int download_status_text = 0x7f0b00a6;
        public static int download_title = 0x7f0b00a7;
        public static int main_browse_fragment = 0x7f0b014d;
        public static int mini_progress = 0x7f0b015f;
        public static int playback_action_buttons = 0x7f0b0174;
        public static int playback_center_buttons = 0x7f0b0175;
        public static int playback_controls_row = 0x7f0b0177;
        public static int player_view = 0x7f0b017b;
        public static int progress_bar = 0x7f0b0181;
        public static int quality_check = 0x7f0b0184;
        public static int quality_label = 0x7f0b0185;
        public static int quality_list = 0x7f0b0186;
        public static int quality_sidebar = 0x7f0b0187;
        public static int recommendation_thumbnail = 0x7f0b0189;
        public static int recommendation_title = 0x7f0b018a;
        public static int recommendations_container = 0x7f0b018b;
        public static int recommendations_info_card = 0x7f0b018c;
        public static int recommendations_info_channel = 0x7f0b018d;
        public static int recommendations_info_description = 0x7f0b018e;
        public static int recommendations_info_title = 0x7f0b018f;
        public static int recommendations_list = 0x7f0b0190;
        public static int recommendations_title = 0x7f0b0191;
        public static int seek_bar = 0x7f0b01ae;
        public static int total_time = 0x7f0b01e7;
        public static int video_meta = 0x7f0b01f4;
        public static int video_title = 0x7f0b01f7;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_details = 0x7f0e001c;
        public static int activity_exo_player = 0x7f0e001d;
        public static int activity_main = 0x7f0e001e;
        public static int item_download = 0x7f0e002e;
        public static int item_quality = 0x7f0e002f;
        public static int item_recommendation = 0x7f0e0030;
    }

    public static final class menu {

        private menu() {
        }

        public static int main_menu = 0x7f0f0000;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f100000;
    }

    public static final class string {

        private string() {
        }

        public static int action_back = 0x7f13001b;
        public static int action_clear = 0x7f13001c;
        public static int action_downloads = 0x7f13001d;
        public static int action_search = 0x7f13001e;
        public static int app_name = 0x7f130020;
        public static int browse_title = 0x7f130021;
        public static int buy_1 = 0x7f130022;
        public static int buy_2 = 0x7f130023;
        public static int dismiss_error = 0x7f130042;
        public static int downloads_active = 0x7f130043;
        public static int downloads_clear_cache = 0x7f130044;
        public static int downloads_completed = 0x7f130045;
        public static int downloads_delete = 0x7f130046;
        public static int downloads_empty = 0x7f130047;
        public static int downloads_failed = 0x7f130048;
        public static int downloads_open = 0x7f130049;
        public static int downloads_refresh = 0x7f130130;
        public static int downloads_size = 0x7f13004a;
        public static int downloads_title = 0x7f13004b;
        public static int error_fragment = 0x7f13004d;
        public static int error_fragment_message = 0x7f13004e;
        public static int first_launch_body = 0x7f130084;
        public static int first_launch_ok = 0x7f130085;
        public static int first_launch_title = 0x7f130086;
        public static int grid_view = 0x7f130087;
        public static int hero_recommended = 0x7f130088;
        public static int hero_watch = 0x7f130089;
        public static int movie = 0x7f1300ea;
        public static int nav_downloads = 0x7f1300eb;
        public static int nav_home = 0x7f1300ec;
        public static int nav_search = 0x7f1300ed;
        public static int nav_settings = 0x7f1300ee;
        public static int personal_settings = 0x7f1300f3;
        public static int related_movies = 0x7f1300f7;
        public static int rent_1 = 0x7f1300f8;
        public static int rent_2 = 0x7f1300f9;
        public static int search = 0x7f1300fa;
        public static int search_empty_hint = 0x7f1300fb;
        public static int search_hint_text = 0x7f1300fc;
        public static int search_history = 0x7f1300fd;
        public static int search_loading = 0x7f1300fe;
        public static int search_no_results = 0x7f130100;
        public static int search_no_voice = 0x7f130101;
        public static int search_placeholder = 0x7f130102;
        public static int search_query = 0x7f130103;
        public static int search_results = 0x7f130104;
        public static int search_suggestions = 0x7f130105;
        public static int search_title = 0x7f130106;
        public static int search_voice = 0x7f130107;
        public static int search_voice_short = 0x7f130108;
        public static int section_featured = 0x7f130109;
        public static int section_for_you = 0x7f13010a;
        public static int section_my = 0x7f13010b;
        public static int settings = 0x7f13010d;
        public static int settings_autoplay = 0x7f13010e;
        public static int settings_share = 0x7f13010f;
        public static int settings_share_description = 0x7f130110;
        public static int settings_share_open = 0x7f130111;
        public static int share_address = 0x7f130112;
        public static int share_code = 0x7f130113;
        public static int share_device_forget = 0x7f130114;
        public static int share_device_unknown = 0x7f130115;
        public static int share_devices = 0x7f130116;
        public static int share_no_devices = 0x7f130117;
        public static int share_server_running = 0x7f130118;
        public static int share_server_starting = 0x7f130119;
        public static int share_server_stopped = 0x7f13011a;
        public static int share_status = 0x7f13011b;
        public static int share_title = 0x7f13011c;
        public static int status_canceled = 0x7f130121;
        public static int status_completed = 0x7f130122;
        public static int status_downloading = 0x7f130123;
        public static int status_failed = 0x7f130124;
        public static int status_queued = 0x7f130125;
        public static int watch_trailer_1 = 0x7f13012e;
        public static int watch_trailer_2 = 0x7f13012f;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_Futuba = 0x7f140182;
        public static int Theme_Futuba_Search = 0x7f140183;
        public static int Theme_Futuba_Settings = 0x7f140184;
    }

    public static final class xml {

        private xml() {
        }

        public static int file_paths = 0x7f170000;
        public static int preferences = 0x7f170001;
    }
}
