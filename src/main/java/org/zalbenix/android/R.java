package org.zalbenix.android;

/** Build-time resource identifiers referenced by source code. */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_settings = 2130771968;
        public static int zalbenix = 2130771969;
        public static int sot = 2130771970;
        public static int t2t = 2130771971;
        public static int ww = 2130771972;

        private drawable() {
        }
    }

    public static final class plurals {
        public static int tile_missing_more = 2130837504;

        private plurals() {
        }
    }

    public static final class string {
        public static int add_to_home = 2130903040;
        public static int add_to_home_summary = 2130903041;
        public static int app_name = 2130903042;
        public static int archive_missing = 2130903043;
        public static int browser_unavailable = 2130903044;
        public static int change_folder = 2130903045;
        public static int checking_folder = 2130903046;
        public static int choose_folder = 2130903047;
        public static int close = 2130903048;
        public static int config_not_saved = 2130903049;
        public static int device_defaults = 2130903050;
        public static int device_defaults_scaled = 2130903051;
        public static int device_memory = 2130903052;
        public static int driver_advice = 2130903053;
        public static int driver_android_too_old = 2130903054;
        public static int driver_builtin = 2130903055;
        public static int driver_crashed = 2130903056;
        public static int driver_error_title = 2130903057;
        public static int driver_in_use = 2130903058;
        public static int driver_installed = 2130903059;
        public static int driver_invalid_library = 2130903060;
        public static int driver_label = 2130903061;
        public static int driver_lost_device = 2130903062;
        public static int driver_not_package = 2130903063;
        public static int driver_not_removed = 2130903064;
        public static int driver_removed = 2130903065;
        public static int driver_unreadable = 2130903066;
        public static int effect_brightness = 2130903067;
        public static int effect_color_burn = 2130903068;
        public static int effect_color_diffusion = 2130903069;
        public static int effect_color_highlight = 2130903070;
        public static int effect_halo_occlusion = 2130903071;
        public static int effect_heat_shimmer = 2130903072;
        public static int effect_monochromatic = 2130903073;
        public static int effect_motion_blur = 2130903074;
        public static int effect_motion_smooth = 2130903075;
        public static int effect_overlay = 2130903076;
        public static int effect_per_pixel_lighting = 2130903077;
        public static int effect_pinch = 2130903078;
        public static int effect_predator = 2130903079;
        public static int effect_trails = 2130903080;
        public static int empty_folder = 2130903081;
        public static int exit_crashed = 2130903082;
        public static int exit_low_memory = 2130903083;
        public static int exit_not_responding = 2130903084;
        public static int exit_other = 2130903085;
        public static int failure_reason = 2130903086;
        public static int failure_unknown = 2130903087;
        public static int files_access_message = 2130903088;
        public static int files_access_title = 2130903089;
        public static int files_complete = 2130903090;
        public static int files_missing = 2130903091;
        public static int folder_error_title = 2130903092;
        public static int folder_not_found = 2130903093;
        public static int folder_not_writable = 2130903094;
        public static int folder_read_only = 2130903095;
        public static int folder_saved = 2130903096;
        public static int folder_storage_full = 2130903097;
        public static int fonts_not_installed = 2130903098;
        public static int fps_counter = 2130903099;
        public static int fps_counter_title = 2130903100;
        public static int fps_limit = 2130903101;
        public static int fps_limit_value = 2130903102;
        public static int game_closed_title = 2130903103;
        public static int game_files = 2130903104;
        public static int game_folder = 2130903105;
        public static int game_settings = 2130903106;
        public static int game_stopped = 2130903107;
        public static int game_stopped_title = 2130903108;
        public static int gpu_driver = 2130903109;
        public static int graphics_custom = 2130903110;
        public static int graphics_game = 2130903111;
        public static int graphics_game_description = 2130903112;
        public static int graphics_high = 2130903113;
        public static int graphics_high_description = 2130903114;
        public static int graphics_low = 2130903115;
        public static int graphics_low_description = 2130903116;
        public static int graphics_medium = 2130903117;
        public static int graphics_medium_description = 2130903118;
        public static int graphics_not_applied = 2130903119;
        public static int graphics_title = 2130903120;
        public static int install_driver = 2130903121;
        public static int installing_driver = 2130903122;
        public static int invalid_archive = 2130903123;
        public static int languages_not_installed = 2130903124;
        public static int launch_failed = 2130903125;
        public static int launch_failed_title = 2130903126;
        public static int layout_back = 2130903127;
        public static int layout_camera = 2130903128;
        public static int layout_custom = 2130903129;
        public static int layout_default = 2130903130;
        public static int layout_dpad = 2130903131;
        public static int layout_east = 2130903132;
        public static int layout_edit = 2130903133;
        public static int layout_hint = 2130903134;
        public static int layout_left_shoulder = 2130903135;
        public static int layout_left_stick_button = 2130903136;
        public static int layout_left_trigger = 2130903137;
        public static int layout_move = 2130903138;
        public static int layout_north = 2130903139;
        public static int layout_reset = 2130903140;
        public static int layout_reset_all = 2130903141;
        public static int layout_right_shoulder = 2130903142;
        public static int layout_right_stick_button = 2130903143;
        public static int layout_right_trigger = 2130903144;
        public static int layout_save = 2130903145;
        public static int layout_south = 2130903146;
        public static int layout_start = 2130903147;
        public static int layout_west = 2130903148;
        public static int layouts_not_installed = 2130903149;
        public static int loading = 2130903150;
        public static int no_storage = 2130903151;
        public static int not_configured = 2130903152;
        public static int off = 2130903153;
        public static int on = 2130903154;
        public static int open_settings = 2130903155;
        public static int option_brightness = 2130903156;
        public static int option_contrast = 2130903157;
        public static int option_default = 2130903158;
        public static int option_effects_quality = 2130903159;
        public static int option_fast_forward = 2130903160;
        public static int option_fast_forward_on = 2130903161;
        public static int option_fast_forward_speed = 2130903162;
        public static int option_filtering = 2130903163;
        public static int option_filtering_bilinear = 2130903164;
        public static int option_filtering_none = 2130903165;
        public static int option_filtering_trilinear = 2130903166;
        public static int option_fog = 2130903167;
        public static int option_full_textures = 2130903168;
        public static int option_full_textures_off = 2130903169;
        public static int option_gamma = 2130903170;
        public static int option_save_checksum = 2130903171;
        public static int option_save_checksum_off = 2130903172;
        public static int option_shadows = 2130903173;
        public static int option_special_load = 2130903174;
        public static int option_special_load_on = 2130903175;
        public static int option_speed_value = 2130903176;
        public static int option_water = 2130903177;
        public static int options_calibration = 2130903178;
        public static int options_effects = 2130903179;
        public static int options_effects_value = 2130903180;
        public static int options_gameplay = 2130903181;
        public static int options_graphics = 2130903182;
        public static int options_not_saved = 2130903183;
        public static int options_unreadable = 2130903184;
        public static int parent_folder = 2130903185;
        public static int percent = 2130903186;
        public static int permission_denied = 2130903187;
        public static int picker_unavailable = 2130903188;
        public static int pin_unsupported = 2130903189;
        public static int popdata_missing = 2130903190;
        public static int preparing_report = 2130903191;
        public static int remove = 2130903192;
        public static int remove_driver = 2130903193;
        public static int remove_driver_confirm = 2130903194;
        public static int remove_driver_title = 2130903195;
        public static int report_failed = 2130903196;
        public static int report_subject = 2130903197;
        public static int resolution = 2130903198;
        public static int resolution_native = 2130903199;
        public static int resolution_scaled = 2130903200;
        public static int same_as_all_games = 2130903201;
        public static int setting_for_game = 2130903202;
        public static int settings = 2130903203;
        public static int settings_all_games = 2130903204;
        public static int settings_graphics = 2130903205;
        public static int settings_installation = 2130903206;
        public static int settings_performance = 2130903207;
        public static int settings_support = 2130903208;
        public static int settings_this_game = 2130903209;
        public static int settings_unavailable = 2130903210;
        public static int settings_updates = 2130903211;
        public static int share_report = 2130903212;
        public static int share_report_hint = 2130903213;
        public static int share_report_summary = 2130903214;
        public static int share_report_title = 2130903215;
        public static int share_unavailable = 2130903216;
        public static int shortcut_label = 2130903217;
        public static int size_large = 2130903218;
        public static int size_medium = 2130903219;
        public static int size_small = 2130903220;
        public static int sot_title = 2130903221;
        public static int storage = 2130903222;
        public static int system_driver = 2130903223;
        public static int t2t_title = 2130903224;
        public static int tile_description = 2130903225;
        public static int tile_folder_missing = 2130903226;
        public static int tile_missing = 2130903227;
        public static int tile_no_video = 2130903228;
        public static int tile_setup = 2130903229;
        public static int touch_controls = 2130903230;
        public static int touch_controls_always = 2130903231;
        public static int touch_controls_automatic = 2130903232;
        public static int touch_controls_haptics = 2130903233;
        public static int touch_controls_hidden_by = 2130903234;
        public static int touch_controls_opacity = 2130903235;
        public static int touch_controls_show = 2130903236;
        public static int touch_controls_size = 2130903237;
        public static int touch_controls_static_stick = 2130903238;
        public static int touch_controls_swipe_camera = 2130903239;
        public static int unreadable_folder = 2130903240;
        public static int update_available = 2130903241;
        public static int update_available_message = 2130903242;
        public static int update_check_now = 2130903243;
        public static int update_checking = 2130903244;
        public static int update_checks = 2130903245;
        public static int update_checks_on = 2130903246;
        public static int update_download = 2130903247;
        public static int update_failed = 2130903248;
        public static int update_last_checked = 2130903249;
        public static int update_later = 2130903250;
        public static int update_never_checked = 2130903251;
        public static int update_none = 2130903252;
        public static int update_published = 2130903253;
        public static int update_release_notes = 2130903254;
        public static int use_folder = 2130903255;
        public static int version = 2130903256;
        public static int version_modified = 2130903257;
        public static int version_value = 2130903258;
        public static int video_folder = 2130903259;
        public static int video_found = 2130903260;
        public static int video_missing = 2130903261;
        public static int vulkan_unsupported = 2130903262;
        public static int wrong_game = 2130903263;
        public static int ww_title = 2130903264;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2130968576;
        public static int BaseAppTheme = 2130968577;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131034112;
        public static int game_mode_config = 2131034113;

        private xml() {
        }
    }
}
