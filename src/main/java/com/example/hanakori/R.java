package com.example.hanakori;

public final class R {

    private R() {}

    public static final class color {

        private color() {}


        public static int black = 2130968578;

        public static int purple_200 = 2130968603;

        public static int purple_500 = 2130968604;

        public static int purple_700 = 2130968605;

        public static int teal_200 = 2130968607;

        public static int teal_700 = 2130968608;

        public static int white = 2130968611;

    }

    public static final class drawable {

        private drawable() {}


        public static int ic_account_box = 2131099756;

        public static int ic_favorite = 2131099763;

        public static int ic_home = 2131099764;

        public static int ic_launcher_background = 2131099765;

        public static int ic_launcher_foreground = 2131099766;

        public static int playback_header_bg = 2131099780;

        public static int title_bottom_bg = 2131099781;

    }

    public static final class id {

        private id() {}


        public static int player_view = 2131230873;

    }

    public static final class layout {

        private layout() {}


        public static int player_view_texture = 2131361820;

    }

    public static final class mipmap {

        private mipmap() {}


        public static int ic_launcher = 2131427328;

        public static int ic_launcher_round = 2131427329;

    }

    public static final class raw {

        private raw() {}


        public static int isrg_root_x1 = 2131558401;

    }

    public static final class string {

        private string() {}


        public static int app_name = 2131623939;

        public static int auth_claim_error = 2131623940;

        public static int auth_logout_error = 2131623941;

        public static int auth_open_vk = 2131623942;

        public static int auth_open_vk_error = 2131623943;

        public static int auth_open_vk_hint = 2131623944;

        public static int auth_required = 2131623945;

        public static int auth_tv_expired = 2131623946;

        public static int auth_tv_loading = 2131623947;

        public static int auth_tv_pairing_error = 2131623948;

        public static int auth_tv_retry = 2131623949;

        public static int auth_tv_scan_hint = 2131623950;

        public static int auth_tv_scan_title = 2131623951;

        public static int auth_tv_title = 2131623952;

        public static int auth_tv_waiting = 2131623953;

        public static int auth_web_hint = 2131623954;

        public static int auth_web_title = 2131623955;

        public static int catalog_active_filters_count = 2131623963;

        public static int catalog_empty_message = 2131623964;

        public static int catalog_empty_title = 2131623965;

        public static int catalog_filter_back = 2131623966;

        public static int catalog_filter_multi_hint = 2131623967;

        public static int catalog_filter_search_hint = 2131623968;

        public static int catalog_filter_single_hint = 2131623969;

        public static int catalog_filters_all = 2131623970;

        public static int catalog_filters_apply = 2131623971;

        public static int catalog_filters_apply_with_count = 2131623972;

        public static int catalog_filters_reset = 2131623973;

        public static int catalog_filters_title = 2131623974;

        public static int catalog_results_count = 2131623975;

        public static int catalog_search_action = 2131623976;

        public static int catalog_search_clear = 2131623977;

        public static int catalog_search_dialog_action = 2131623978;

        public static int catalog_search_dialog_title = 2131623979;

        public static int catalog_search_hint = 2131623980;

        public static int catalog_selected_filters_title = 2131623981;

        public static int catalog_sort_title = 2131623982;

        public static int catalog_title = 2131623983;

        public static int catalog_tv_search_hint = 2131623984;

        public static int catalog_unavailable_title = 2131623985;

        public static int comments_send_error = 2131623988;

        public static int common_back = 2131623989;

        public static int common_cancel = 2131623990;

        public static int common_close = 2131623991;

        public static int common_done = 2131623992;

        public static int common_later = 2131624008;

        public static int common_now = 2131624009;

        public static int common_open_search = 2131624011;

        public static int common_refresh = 2131624012;

        public static int common_repeat = 2131624013;

        public static int common_reset = 2131624014;

        public static int common_search = 2131624015;

        public static int error_load_data = 2131624021;

        public static int favorites_empty_message = 2131624074;

        public static int favorites_empty_title = 2131624075;

        public static int favorites_hero_body = 2131624076;

        public static int favorites_hero_title = 2131624077;

        public static int favorites_title = 2131624078;

        public static int favorites_total = 2131624079;

        public static int gcm_defaultSenderId = 2131624081;

        public static int google_api_key = 2131624082;

        public static int google_app_id = 2131624083;

        public static int google_crash_reporting_api_key = 2131624084;

        public static int google_storage_bucket = 2131624085;

        public static int home_hero_body = 2131624086;

        public static int home_hero_title = 2131624087;

        public static int home_load_error_title = 2131624088;

        public static int nav_catalog = 2131624157;

        public static int nav_favorites = 2131624158;

        public static int nav_profile = 2131624159;

        public static int nav_settings = 2131624160;

        public static int playback_selection_choose_episode = 2131624163;

        public static int playback_selection_dubbing_unavailable = 2131624164;

        public static int playback_selection_empty_message = 2131624165;

        public static int playback_selection_empty_title = 2131624166;

        public static int playback_selection_episode_menu = 2131624167;

        public static int playback_selection_order_end = 2131624168;

        public static int playback_selection_order_start = 2131624169;

        public static int playback_selection_subtitle = 2131624170;

        public static int playback_selection_title = 2131624171;

        public static int playback_selection_watched = 2131624172;

        public static int player_check_now = 2131624173;

        public static int player_episode_switcher_title = 2131624174;

        public static int player_next_episode = 2131624175;

        public static int player_next_episode_short = 2131624176;

        public static int player_open_error = 2131624177;

        public static int player_playback_failed = 2131624178;

        public static int player_position = 2131624179;

        public static int player_previous_episode = 2131624180;

        public static int player_previous_episode_short = 2131624181;

        public static int player_processing_message = 2131624182;

        public static int player_processing_message_tv = 2131624183;

        public static int player_processing_title = 2131624184;

        public static int player_quality = 2131624185;

        public static int player_quality_not_supported_retrying = 2131624186;

        public static int player_quality_not_supported_switched = 2131624187;

        public static int player_save_frame = 2131624188;

        public static int player_save_frame_auth_required = 2131624189;

        public static int player_save_frame_auth_required_short = 2131624190;

        public static int player_save_frame_short = 2131624191;

        public static int player_screenshot_error = 2131624192;

        public static int player_screenshot_queued = 2131624193;

        public static int player_screenshot_saved = 2131624194;

        public static int player_skip_intro = 2131624195;

        public static int player_title = 2131624196;

        public static int profile_avatar_update_error = 2131624197;

        public static int profile_avatar_updated = 2131624198;

        public static int profile_bio_hint = 2131624199;

        public static int profile_bio_label = 2131624200;

        public static int profile_change_avatar_body = 2131624201;

        public static int profile_change_avatar_title = 2131624202;

        public static int profile_change_cover_body = 2131624203;

        public static int profile_change_cover_title = 2131624204;

        public static int profile_change_info_title = 2131624205;

        public static int profile_change_nickname_title = 2131624206;

        public static int profile_cover_cleared = 2131624207;

        public static int profile_cover_update_error = 2131624208;

        public static int profile_cover_updated = 2131624209;

        public static int profile_edit = 2131624210;

        public static int profile_edit_avatar = 2131624211;

        public static int profile_edit_cover = 2131624212;

        public static int profile_edit_info = 2131624213;

        public static int profile_edit_menu_title = 2131624214;

        public static int profile_edit_nickname = 2131624215;

        public static int profile_guest_name = 2131624216;

        public static int profile_info_update_error = 2131624217;

        public static int profile_info_updated = 2131624218;

        public static int profile_media_read_error = 2131624219;

        public static int profile_media_too_large = 2131624220;

        public static int profile_media_uploading = 2131624221;

        public static int profile_nickname_hint = 2131624222;

        public static int profile_nickname_label = 2131624223;

        public static int profile_online = 2131624224;

        public static int profile_pick_image = 2131624225;

        public static int profile_remove_cover = 2131624226;

        public static int profile_save = 2131624227;

        public static int profile_sign_in_hint = 2131624228;

        public static int profile_subtitle = 2131624229;

        public static int profile_title = 2131624230;

        public static int project_id = 2131624231;

        public static int settings_account_guest = 2131624235;

        public static int settings_account_signed_in_as = 2131624236;

        public static int settings_account_sync_hint = 2131624237;

        public static int settings_account_title = 2131624238;

        public static int settings_catalog_tabs_subtitle = 2131624239;

        public static int settings_catalog_tabs_title = 2131624240;

        public static int settings_clear_local_data = 2131624241;

        public static int settings_favorites_count = 2131624242;

        public static int settings_hero_body = 2131624243;

        public static int settings_hero_body_v2 = 2131624244;

        public static int settings_hero_headline = 2131624245;

        public static int settings_hero_kicker = 2131624246;

        public static int settings_hero_title = 2131624247;

        public static int settings_kodik_proxy_subtitle = 2131624248;

        public static int settings_kodik_proxy_title = 2131624249;

        public static int settings_login = 2131624250;

        public static int settings_logout = 2131624251;

        public static int settings_mode_phone = 2131624252;

        public static int settings_mode_tv = 2131624253;

        public static int settings_playback_body = 2131624254;

        public static int settings_playback_kodik_subtitle = 2131624255;

        public static int settings_playback_kodik_title = 2131624256;

        public static int settings_playback_title = 2131624257;

        public static int settings_progress_count = 2131624258;

        public static int settings_refresh_data = 2131624259;

        public static int settings_secondary_body = 2131624260;

        public static int settings_secondary_title = 2131624261;

        public static int settings_show_anime_tab = 2131624262;

        public static int settings_show_donghua_tab = 2131624263;

        public static int settings_stat_favorites = 2131624264;

        public static int settings_stat_progress = 2131624265;

        public static int settings_title = 2131624266;

        public static int settings_update_body = 2131624267;

        public static int settings_update_check = 2131624268;

        public static int settings_update_none = 2131624269;

        public static int settings_update_open = 2131624270;

        public static int settings_update_subtitle = 2131624271;

        public static int settings_update_title = 2131624272;

        public static int settings_version_label = 2131624273;

        public static int state_favorites_progress = 2131624276;

        public static int title_all_seasons = 2131624283;

        public static int title_comments_compact_title = 2131624284;

        public static int title_comments_empty_message = 2131624285;

        public static int title_comments_empty_title = 2131624286;

        public static int title_comments_input_hint = 2131624287;

        public static int title_comments_login_prompt = 2131624288;

        public static int title_comments_send = 2131624289;

        public static int title_comments_subtitle = 2131624290;

        public static int title_comments_title = 2131624291;

        public static int title_continue_episode = 2131624292;

        public static int title_continue_episode_default = 2131624293;

        public static int title_continue_watch = 2131624294;

        public static int title_cover_gallery = 2131624295;

        public static int title_description_empty = 2131624296;

        public static int title_details_alternative_names = 2131624297;

        public static int title_details_content_kind = 2131624298;

        public static int title_details_content_kind_anime = 2131624299;

        public static int title_details_content_kind_donghua = 2131624300;

        public static int title_details_description = 2131624301;

        public static int title_details_episodes = 2131624302;

        public static int title_details_full_name = 2131624303;

        public static int title_details_rating = 2131624304;

        public static int title_details_sheet_title = 2131624305;

        public static int title_details_swipe_hint = 2131624306;

        public static int title_download = 2131624307;

        public static int title_dubbing_title = 2131624308;

        public static int title_episode_description_empty = 2131624309;

        public static int title_episodes_available = 2131624310;

        public static int title_episodes_header = 2131624311;

        public static int title_fact_episodes = 2131624312;

        public static int title_fact_popularity = 2131624313;

        public static int title_fact_rating = 2131624314;

        public static int title_gallery_count = 2131624315;

        public static int title_gallery_empty = 2131624316;

        public static int title_gallery_position = 2131624317;

        public static int title_grid_view = 2131624318;

        public static int title_latest_episode = 2131624319;

        public static int title_latest_episode_meta = 2131624320;

        public static int title_latest_episode_under_play = 2131624321;

        public static int title_less = 2131624322;

        public static int title_list_view = 2131624323;

        public static int title_load_error = 2131624324;

        public static int title_mark_watched = 2131624325;

        public static int title_meta_episodes = 2131624326;

        public static int title_meta_separator = 2131624327;

        public static int title_metadata_title = 2131624328;

        public static int title_more = 2131624329;

        public static int title_open_gallery = 2131624330;

        public static int title_other_episodes_subtitle = 2131624331;

        public static int title_other_episodes_title = 2131624332;

        public static int title_play = 2131624333;

        public static int title_playback_restricted = 2131624334;

        public static int title_remove_from_watched = 2131624335;

        public static int title_resume_episode_meta = 2131624336;

        public static int title_screen_title = 2131624337;

        public static int title_screenshot_gallery = 2131624338;

        public static int title_screenshot_gallery_subtitle = 2131624339;

        public static int title_season_title = 2131624340;

        public static int title_season_unassigned = 2131624341;

        public static int title_selector_dubbings = 2131624342;

        public static int title_selector_episodes = 2131624343;

        public static int title_share = 2131624344;

        public static int title_sort_newest_first = 2131624345;

        public static int title_sort_oldest_first = 2131624346;

        public static int title_sort_order = 2131624347;

        public static int title_source_title = 2131624348;

        public static int title_watch = 2131624349;

        public static int ui_add_to_favorites = 2131624352;

        public static int ui_description_coming_soon = 2131624353;

        public static int ui_episode_count = 2131624354;

        public static int ui_episode_number = 2131624355;

        public static int ui_episode_rating = 2131624356;

        public static int ui_episode_rating_label = 2131624357;

        public static int ui_remove_from_favorites = 2131624358;

        public static int ui_title_status_completed = 2131624359;

        public static int ui_title_status_ongoing = 2131624360;

        public static int update_dialog_body = 2131624361;

        public static int update_dialog_download = 2131624362;

        public static int update_dialog_later = 2131624382;

        public static int update_dialog_ok = 2131624383;

        public static int update_dialog_open_download = 2131624384;

        public static int update_dialog_title = 2131624363;

        public static int update_download_close = 2131624385;

        public static int update_download_downloading = 2131624364;

        public static int update_download_empty_body = 2131624365;

        public static int update_download_failed_body = 2131624366;

        public static int update_download_failed_reason = 2131624367;

        public static int update_download_failed_title = 2131624368;

        public static int update_download_file = 2131624369;

        public static int update_download_http_error = 2131624370;

        public static int update_download_in_progress = 2131624386;

        public static int update_download_missing = 2131624371;

        public static int update_download_not_apk = 2131624372;

        public static int update_download_notification_body = 2131624373;

        public static int update_download_progress = 2131624374;

        public static int update_download_progress_unknown = 2131624375;

        public static int update_download_ready_body = 2131624376;

        public static int update_download_ready_title = 2131624377;

        public static int update_download_title = 2131624378;

        public static int update_install = 2131624379;

        public static int update_install_now = 2131624387;

        public static int update_open_error = 2131624380;

        public static int update_open_external = 2131624381;

    }

    public static final class style {

        private style() {}

        public static int Theme_Hanakori = 2131689518;

    }

    public static final class xml {

        private xml() {}


        public static int backup_rules = 2131820544;

        public static int data_extraction_rules = 2131820545;

        public static int file_paths = 2131820546;

        public static int network_security_config = 2131820547;

    }

}
