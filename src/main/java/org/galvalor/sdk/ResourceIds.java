/*
 * Holds integer identifiers for strings, styles, styleable attribute sets, layouts, view ids,
 * drawables and colors, with one final nested class for each kind, so a caller writes a name such
 * as ResourceIds.Layout.view_remote. There are no methods, no mutable state and no required order
 * of calls. Every scalar field is a static final int with a literal initializer, so it is a
 * compile-time constant that Java copies into each class that reads it; a changed number only
 * reaches callers once they are recompiled. Styleable is the one kind whose members depend on each
 * other: each int[] table is followed by int positions that select elements of that table.
 */
package org.galvalor.sdk;

/**
 * Resource identifier values used by the SDK.
 */
final public class ResourceIds {
    /**
     * Inside ResourceIds, the simple name String now means this nested class, not
     * java.lang.String. Any text-typed field or method added anywhere in ResourceIds must
     * therefore spell out java.lang.String. Code outside is unaffected unless it imports
     * ResourceIds.String. Entries are not kept in value order. For example, setting_title
     * (2131230837) sits between much larger values, so a new entry may go anywhere in the list.
     */
    final public static class String {
        public static final int app_name = 2131230867;
        public static final int common_google_play_services_enable_button = 2131230737;
        public static final int common_google_play_services_enable_text = 2131230738;
        public static final int common_google_play_services_enable_title = 2131230739;
        public static final int common_google_play_services_install_button = 2131230740;
        public static final int common_google_play_services_install_title = 2131230743;
        public static final int common_google_play_services_notification_ticker = 2131230748;
        public static final int common_google_play_services_unknown_issue = 2131230753;
        public static final int common_google_play_services_unsupported_text = 2131230754;
        public static final int common_google_play_services_update_button = 2131230756;
        public static final int common_google_play_services_update_text = 2131230757;
        public static final int common_google_play_services_update_title = 2131230758;
        public static final int common_google_play_services_updating_text = 2131230759;
        public static final int common_google_play_services_wear_update_text = 2131230761;
        public static final int common_open_on_phone = 2131230762;
        public static final int common_signin_button_text = 2131230763;
        public static final int common_signin_button_text_long = 2131230764;
        public static final int battery_dialog_guide_description = 2131230774;
        public static final int battery_dialog_guide_title = 2131230775;
        public static final int charginglocker_authority_text = 2131230777;
        public static final int charginglocker_authority_title = 2131230778;
        public static final int charginglocker_battery_charged_already = 2131230779;
        public static final int charginglocker_battery_charging = 2131230780;
        public static final int charginglocker_battery_temperature = 2131230783;
        public static final int charginglocker_clean_icon_toast_layout_clean_no_ram2clean_summary = 2131230789;
        public static final int charginglocker_clean_icon_toast_layout_clean_no_ram2clean_title = 2131230790;
        public static final int charginglocker_call_to_action = 2131230839;
        public static final int charginglocker_format_date_no_year = 2131230841;
        public static final int charginglocker_format_week = 2131230842;
        /**
         * smart_locker_has_opened (2131231208) and the two store_picture entries just below are
         * the only String values above 2131231000. Every other value here falls between 2131230737
         * and 2131230957.
         */
        public static final int smart_locker_has_opened = 2131231208;
        /**
         * store_picture_title is declared before store_picture_message even though its value is
         * one higher (2131231219 against 2131231218). Members are reached by name, so declaration
         * order never changes what a name yields.
         */
        public static final int store_picture_title = 2131231219;
        public static final int store_picture_message = 2131231218;
        /**
         * Id also has a setting_title, with 2131493206. The two names never clash because each is
         * qualified by its nested class, ResourceIds.String.setting_title against
         * ResourceIds.Id.setting_title, and they hold different numbers.
         */
        public static final int setting_title = 2131230837;
        public static final int notification_title = 2131230887;
        public static final int notification_content = 2131230886;
        public static final int install_dialog_title_msgcenter = 2131230802;
        public static final int install_dialog_details_msgcenter = 2131230800;
        public static final int locker_msg_center_title = 2131230813;
        public static final int locker_msg_center_title_default = 2131230814;
        public static final int charginglocker_battery_not_charging_text = 2131230782;
        /**
         * Id also declares charginglocker_clear_all, with 2131493160, and
         * charginglocker_black_list further down here has an Id twin with 2131493159. Code that
         * writes only the simple name after a static import of both classes would be ambiguous, so
         * keep these qualified.
         */
        public static final int charginglocker_clear_all = 2131230796;
        public static final int decline = 2131230957;
        public static final int charginglocker_tool_gps_switch = 2131230826;
        public static final int create_calendar_title = 2131230956;
        public static final int create_calendar_message = 2131230955;
        public static final int charginglocker_app_plus_download = 2131230838;
        public static final int accept = 2131230897;
        public static final int charginglocker_download = 2131230806;
        public static final int locker_msg_center_no_install = 2131230812;
        public static final int dropzone_permission_top_guide_C_hint = 2131230835;
        public static final int dropzone_permission_top_guide_def_hint = 2131230836;
        public static final int dropzone_permission_bottom_guide_hint = 2131230834;
        public static final int charginglocker_tool_wifi_switch = 2131230833;
        public static final int charginglocker_memory = 2131230807;
        public static final int charginglocker_storage = 2131230823;
        public static final int charginglocker_toast_no_find_calculator = 2131230824;
        public static final int charginglocker_tool_brightness = 2131230850;
        public static final int battery_dialog_btn_close = 2131230772;
        public static final int battery_dialog_guide_description_ad_ext = 2131230769;
        public static final int battery_dialog_btn_cancel = 2131230771;
        public static final int charginglocker_apus_tools_update = 2131230770;
        public static final int charginglocker_authority_button = 2131230773;
        public static final int charginglocker_authority_setting = 2131230776;
        public static final int charginglocker_battery_charging_text = 2131230781;
        public static final int charginglocker_black_list = 2131230784;
        public static final int charginglocker_bt_dialog_cancel = 2131230785;
        public static final int charginglocker_calculator = 2131230786;
        public static final int charginglocker_cancel_close_button = 2131230840;
        public static final int charginglocker_clean_icon_toast_layout_clean_finish_summary = 2131230787;
        public static final int charginglocker_clean_icon_toast_layout_clean_finish_title = 2131230788;
        public static final int charginglocker_clean_icon_toast_layout_low_power_summary = 2131230791;
        public static final int charginglocker_clean_icon_toast_layout_low_power_title = 2131230792;
        public static final int charginglocker_clean_icon_toast_scene_booster_plus_summary = 2131230793;
        public static final int charginglocker_clean_icon_toast_scene_booster_plus_title = 2131230794;
        public static final int charginglocker_close_dialog_title = 2131230797;
        public static final int charginglocker_delete = 2131230798;
        public static final int charginglocker_dialog_cancel_notification = 2131230799;
        public static final int charginglocker_dialog_dialog_details = 2131230801;
        public static final int charginglocker_dialog_ok = 2131230803;
        public static final int charginglocker_dialog_smart_charge_title = 2131230804;
        public static final int charginglocker_dialog_title = 2131230805;
        public static final int charginglocker_menu_close_text = 2131230808;
        public static final int charginglocker_menu_open_text = 2131230809;
        public static final int charginglocker_miss_important_message = 2131230810;
        public static final int charginglocker_miss_important_messages_des = 2131230811;
        public static final int charginglocker_notification_box_ad_mark = 2131230815;
        public static final int charginglocker_notification_box_dialog_guide_title = 2131230843;
        public static final int charginglocker_notification_filter_define = 2131230816;
        public static final int charginglocker_notification_filter_title = 2131230817;
        public static final int charginglocker_notification_msg_title = 2131230818;
        public static final int charginglocker_open = 2131230819;
        public static final int charginglocker_open_dialog_title = 2131230820;
        public static final int charginglocker_slide_to_unlock = 2131230821;
        public static final int charginglocker_tool_bluetooth_switch = 2131230825;
        public static final int charginglocker_tool_mobile_data_switch = 2131230827;
        public static final int charginglocker_tool_ring_switch = 2131230828;
        public static final int charginglocker_tool_screen_off_time_switch = 2131230829;
        public static final int charginglocker_tool_setting_switch = 2131230830;
        public static final int charginglocker_tool_vibrate_switch = 2131230831;
        public static final int charginglocker_tool_wifi_ap_switch = 2131230832;
    }

    /**
     * Style.CardView here is a single int, while Styleable.CardView below is an int[] table;
     * ResourceIds.Style.CardView and ResourceIds.Styleable.CardView therefore have different
     * types. Values in Style run from 2131296268 (Btn) to 2131296348 (popup_custom_dialog_anim).
     */
    final public static class Style {
        public static final int popup_custom_dialog_anim = 2131296348;
        public static final int dialog = 2131296345;
        public static final int Btn = 2131296268;
        /**
         * CardView_Light and CardView_Dark look like Styleable position names, but in Style they
         * are independent ints with their own values (2131296271 and 2131296270), not indices into
         * any array.
         */
        public static final int CardView = 2131296269;
        public static final int CardView_Light = 2131296271;
        public static final int CardView_Dark = 2131296270;
        public static final int UMA_CommonDialog = 2131296331;
        public static final int battery_card_corner = 2131296336;
        public static final int Theme_new_dialog = 2131296324;
        public static final int myTransparent = 2131296347;
        public static final int Theme_IAPTheme = 2131296323;
        public static final int charginglocker_myStyle = 2131296337;
    }

    /**
     * Each int[] here is paired with int constants named Table_attr, and each such constant is a
     * position in that table. For example, CardView_cardElevation = 2 picks CardView[2] =
     * 2130771988. A position must stay below its table's length, or reading it throws
     * ArrayIndexOutOfBoundsException. Reordering a table without renumbering its positions
     * silently makes every name select a different element. Unlike the int constants, the arrays
     * are built when Styleable is initialized and are read through the field at run time.
     */
    final public static class Styleable {
        /**
         * Six elements: the platform constant android.R.attr.orientation at position 0, then five
         * literals. No constant in this class names position 1 (16842993); the named positions are
         * 0, 2, 3, 4 and 5.
         */
        public static final int[] RecyclerView = new int[]{android.R.attr.orientation, 16842993, 2130772088, 2130772089, 2130772090, 2130772091};
        /**
         * layoutManager = 2 selects RecyclerView[2] = 2130772088; the next three constants
         * continue one step each, so stackFromEnd = 5 selects the last element, 2130772091.
         */
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_stackFromEnd = 5;
        /**
         * Position 0 resolves to android.R.attr.orientation itself rather than to a literal, so
         * its value comes from the platform class, not from this file.
         */
        public static final int RecyclerView_android_orientation = 0;
        /**
         * A one-element table, so its only valid position is 0.
         */
        public static final int[] ShimmerView = new int[]{2130772099};
        /**
         * Written in hex as 0x00, but that is simply 0, so it selects ShimmerView[0] = 2130772099.
         * The same holds for the hex positions under Switcher.
         */
        public static final int ShimmerView_reflectionColor = 0x00;
        /**
         * The three positions follow declaration order. switcherLabel 0x00 gives 2130772110,
         * switcherOffIcon 0x01 gives 2130772111, and switcherOnIcon 0x02 gives 2130772112.
         */
        public static final int[] Switcher = new int[]{2130772110, 2130772111, 2130772112};
        public static final int Switcher_switcherLabel = 0x00;
        public static final int Switcher_switcherOffIcon = 0x01;
        public static final int Switcher_switcherOnIcon = 0x02;
        /**
         * Positions are declared out of order (2, 0, 1). scopeUris = 2 selects 2130772102,
         * buttonSize = 0 selects 2130772100, and colorScheme = 1 selects 2130772101.
         */
        public static final int[] SignInButton = new int[]{2130772100, 2130772101, 2130772102};
        public static final int SignInButton_scopeUris = 2;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        /**
         * Declared as 1, 2, 0. imageAspectRatioAdjust = 0 selects 2130772029, imageAspectRatio = 1
         * selects 2130772030, and circleCrop = 2 selects 2130772031.
         */
        public static final int[] LoadingImageView = new int[]{2130772029, 2130772030, 2130772031};
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        /**
         * Seven elements, with positions 0 through 6 declared in table order. iconChar = 0 is
         * 2130772013 and iconShadowRadius = 6 is 2130772019.
         */
        public static final int[] IconicView = new int[]{2130772013, 2130772014, 2130772015, 2130772016, 2130772017, 2130772018, 2130772019};
        public static final int IconicView_iconChar = 0;
        public static final int IconicView_iconSize = 1;
        public static final int IconicView_iconColor = 2;
        public static final int IconicView_iconShadowColor = 3;
        public static final int IconicView_iconShadowDx = 4;
        public static final int IconicView_iconShadowDy = 5;
        public static final int IconicView_iconShadowRadius = 6;
        /**
         * Ten elements, and the ten positions below cover 0 through 9 exactly once but are
         * declared in scrambled order. drawableLeftWidth = 0 selects 2130772003,
         * drawableLeftHeight = 1 selects 2130772004, and autoMarquee = 9 selects the last,
         * 2130772012.
         */
        public static final int[] EnhancedTextView = new int[]{2130772003, 2130772004, 2130772005, 2130772006, 2130772007, 2130772008, 2130772009, 2130772010, 2130772011, 2130772012};
        public static final int EnhancedTextView_drawableRightWidth = 2;
        public static final int EnhancedTextView_autoMarquee = 9;
        public static final int EnhancedTextView_drawableTopHeight = 5;
        public static final int EnhancedTextView_drawableRightHeight = 3;
        public static final int EnhancedTextView_drawableBottomHeight = 7;
        public static final int EnhancedTextView_drawableTopWidth = 4;
        public static final int EnhancedTextView_drawableLeftWidth = 0;
        public static final int EnhancedTextView_drawableTint = 8;
        public static final int EnhancedTextView_drawableLeftHeight = 1;
        public static final int EnhancedTextView_drawableBottomWidth = 6;
        /**
         * Eleven elements, and the eleven positions below cover 0 through 10 once each.
         * cardBackgroundColor = 0 selects 2130771986 and contentPaddingBottom = 10 selects
         * 2130771996. contentPadding (6) and contentPaddingLeft (7) are neighbouring but separate
         * elements.
         */
        public static final int[] CardView = new int[]{2130771986, 2130771987, 2130771988, 2130771989, 2130771990, 2130771991, 2130771992, 2130771993, 2130771994, 2130771995, 2130771996};
        public static final int CardView_cardPreventCornerOverlap = 5;
        public static final int CardView_contentPaddingLeft = 7;
        public static final int CardView_contentPadding = 6;
        public static final int CardView_contentPaddingTop = 9;
        public static final int CardView_cardMaxElevation = 3;
        public static final int CardView_contentPaddingRight = 8;
        public static final int CardView_cardCornerRadius = 1;
        public static final int CardView_cardUseCompatPadding = 4;
        public static final int CardView_contentPaddingBottom = 10;
        public static final int CardView_cardElevation = 2;
        public static final int CardView_cardBackgroundColor = 0;
        /**
         * Four elements. current_progress = 0 selects 2130771980, chart_title = 1 selects
         * 2130771981, max_progress = 2 selects 2130771982, and progress_unit = 3 selects
         * 2130771983.
         */
        public static final int[] ArcProgressBar = new int[]{2130771980, 2130771981, 2130771982, 2130771983};
        public static final int ArcProgressBar_progress_unit = 3;
        public static final int ArcProgressBar_current_progress = 0;
        public static final int ArcProgressBar_chart_title = 1;
        public static final int ArcProgressBar_max_progress = 2;
        /**
         * adSize (0) and adSizes (1) differ by one letter and select neighbouring elements,
         * 2130771977 and 2130771978, so a typo between them still compiles and quietly reads the
         * wrong element. adUnitId = 2 selects 2130771979.
         */
        public static final int[] AdsAttrs = new int[]{2130771977, 2130771978, 2130771979};
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adUnitId = 2;
    }

    /**
     * Values run from 2130968598 (activity_permission_guide) to 2130968777 (view_remote). Entries
     * are not sorted; the first one listed, 2130968758, lies in the middle of that range.
     */
    final public static class Layout {
        public static final int charginglocker_sl_shortcut_stub = 2130968758;
        public static final int charginglocker_one_tap_clean_toast_top_layout = 2130968754;
        public static final int charginglocker_ad_view = 2130968736;
        public static final int charginglocker_clean_result_bottom_asd = 2130968741;
        public static final int charginglocker_ad_banner_card = 2130968734;
        public static final int charginglocker_notification_ad = 2130968745;
        public static final int charginglocker_notification_msg = 2130968751;
        public static final int message_item_layout = 2130968769;
        public static final int charginglocker_notification_msg_extra = 2130968752;
        public static final int charginglocker_three_function = 2130968763;
        public static final int charginglocker_slide_clear = 2130968762;
        public static final int charginglocker_close_chaging = 2130968743;
        public static final int charginglocker_open_chaging = 2130968755;
        public static final int charginglocker_battery_state = 2130968738;
        public static final int charginglocker_sl_torch_view = 2130968761;
        public static final int activity_permission_guide = 2130968598;
        public static final int ads_layout_no_message = 2130968652;
        public static final int ads_layout_with_message = 2130968731;
        public static final int charginglocker_activity_charginglocker = 2130968733;
        public static final int charginglocker_ad_clean_result = 2130968735;
        public static final int charginglocker_anim_clean_layout = 2130968737;
        public static final int charginglocker_charginglocker_fragment = 2130968739;
        public static final int charginglocker_clean_icon_animation_layout = 2130968740;
        public static final int charginglocker_container_ad = 2130968744;
        public static final int charginglocker_notification_box_guide_dialog = 2130968746;
        public static final int charginglocker_notification_filter = 2130968747;
        public static final int charginglocker_notification_filter_item = 2130968749;
        public static final int charginglocker_notification_fragment = 2130968750;
        public static final int charginglocker_notification_permission = 2130968753;
        public static final int charginglocker_popupwindow = 2130968756;
        public static final int charginglocker_sl_shortcut_activity = 2130968757;
        public static final int charginglocker_sl_switcher_view = 2130968759;
        public static final int charginglocker_sl_toast_layout = 2130968760;
        public static final int dialog_setting_switch = 2130968764;
        public static final int first_show_guide_dialog = 2130968765;
        /**
         * sl_battery_msg_center_layout (2130968742) and sl_enable_locker_dialog (2130968748) come
         * after entries with larger values such as uma_common_dialog (2130968770). Order has no
         * bearing on lookup.
         */
        public static final int sl_battery_msg_center_layout = 2130968742;
        public static final int sl_enable_locker_dialog = 2130968748;
        public static final int uma_common_dialog = 2130968770;
        public static final int view_remote = 2130968777;
    }

    /**
     * The largest table. Values run from 2131492865 (item_touch_helper_previous_elevation) to
     * 2131493459 (common_dialog_strong_introduce_button). Several names here also appear in String
     * or Drawable with unrelated numbers, so the nested class name is what tells them apart.
     */
    final public static class Id {
        public static final int admob_layout = 2131493059;
        public static final int dark = 2131492915;
        public static final int light = 2131492916;
        public static final int none = 2131492897;
        public static final int icon_only = 2131492911;
        public static final int adjust_width = 2131492900;
        public static final int adjust_height = 2131492899;
        public static final int standard = 2131492912;
        public static final int wide = 2131492913;
        public static final int icon_with_mess = 2131493061;
        public static final int title_with_mess = 2131493064;
        public static final int text_with_mess = 2131493065;
        public static final int ad_choice_with_mess = 2131493062;
        public static final int ads_no_message = 2131493191;
        public static final int ad_logo_with_mess = 2131493063;
        public static final int banner_no_message = 2131493052;
        public static final int no_admob_big_layout = 2131493051;
        public static final int ad_choice_no_message = 2131493054;
        public static final int title_no_message = 2131493057;
        public static final int ad_logo_no_message = 2131493053;
        public static final int icon_no_message = 2131493056;
        public static final int call_to_action_no_message = 2131493058;
        public static final int bottom_text = 2131493050;
        public static final int auto = 2131492914;
        public static final int banner_container = 2131493060;
        public static final int big_card_view = 2131493190;
        public static final int uma_task_id_for_loading_image = 2131492868;
        public static final int uma_key_bitmap = 2131492867;
        public static final int action = 2131493114;
        public static final int ad_banner_cardview = 2131493071;
        public static final int ad_choice = 2131493109;
        public static final int ad_choice_admob = 2131493075;
        public static final int ad_root_view = 2131493074;
        public static final int all_layout = 2131493072;
        public static final int backgroundView = 2131493068;
        public static final int banner = 2131493108;
        public static final int battery_charging_layout = 2131493085;
        public static final int battery_info = 2131493083;
        public static final int battery_quantity = 2131493084;
        public static final int battery_state_layout = 2131493082;
        public static final int bottom_root_view = 2131493111;
        /**
         * Drawable also has btn_close, with 2130837543. This one is 2131493444, so passing the
         * wrong one of the two compiles, because both are int, but refers to a different resource.
         */
        public static final int btn_close = 2131493444;
        public static final int btn_ok = 2131493445;
        public static final int call_to_action = 2131493079;
        public static final int camera = 2131493181;
        public static final int charging_authority = 2131493158;
        public static final int charging_battery_temperature = 2131493185;
        public static final int charging_cpu = 2131493186;
        public static final int charging_currentDate = 2131493095;
        public static final int charging_currenttime = 2131493092;
        public static final int charging_currentweek = 2131493094;
        public static final int charging_forenoon_ornot = 2131493093;
        public static final int charging_lock_root_view = 2131493121;
        public static final int charging_memory = 2131493184;
        public static final int charging_setting = 2131493161;
        public static final int charging_viewpager = 2131493069;
        public static final int charginglocker_black_list = 2131493159;
        public static final int charginglocker_card_list = 2131493189;
        public static final int charginglocker_clear_all = 2131493160;
        public static final int charginglocker_custom = 2131493070;
        public static final int charginglocker_custom_no_ads = 2131493419;
        public static final int charginglocker_menu = 2131493090;
        public static final int charginglocker_menu_layout = 2131493089;
        public static final int clean_icon_layout = 2131493110;
        public static final int clean_icon_toast_top_icon = 2131493151;
        public static final int clean_icon_toast_top_layout = 2131493150;
        public static final int clean_icon_toast_top_summary = 2131493153;
        public static final int clean_icon_toast_top_title = 2131493152;
        public static final int clean_layout = 2131493081;
        public static final int clean_view_gadget = 2131493106;
        public static final int clean_view_point_view_star = 2131493107;
        public static final int clean_view_windmill = 2131493105;
        public static final int clean_view_windmill_pare = 2131493104;
        public static final int close_guide = 2131493283;
        public static final int common_dialog_button_container = 2131493456;
        public static final int common_dialog_close_button = 2131493455;
        public static final int common_dialog_content = 2131493443;
        public static final int common_dialog_negative_button = 2131493457;
        public static final int common_dialog_positive_button = 2131493458;
        public static final int common_dialog_strong_introduce_button = 2131493459;
        public static final int common_dialog_title = 2131493442;
        public static final int common_dialog_title_content_container = 2131493454;
        public static final int common_dialog_top_close_button = 2131493453;
        public static final int common_dialog_top_image = 2131493452;
        public static final int common_dialog_view_top_container = 2131493451;
        public static final int description = 2131493440;
        public static final int dialog_close = 2131493446;
        public static final int fl_content = 2131493086;
        public static final int guide_dialog_title = 2131493130;
        /**
         * icon (2131493178) is separate from icon_layout, icon_only and the icon_* ad entries
         * above; each has its own value.
         */
        public static final int icon = 2131493178;
        public static final int icon_layout = 2131493055;
        public static final int imageView = 2131493447;
        public static final int imageView_ad = 2131493077;
        public static final int imageView_icon = 2131493076;
        public static final int item_touch_helper_previous_elevation = 2131492865;
        public static final int iv_delete = 2131493149;
        public static final int iv_icon = 2131493145;
        public static final int iv_icon_ads = 2131493125;
        public static final int iv_notification_back = 2131493141;
        public static final int iv_notification_filter = 2131493142;
        public static final int iv_notification_icon = 2131493138;
        public static final int iv_remote = 2131493148;
        public static final int judge_close_or_not = 2131493118;
        public static final int label_title = 2131493102;
        public static final int layout_bottom_guide = 2131493049;
        public static final int layout_guide = 2131493284;
        public static final int layout_notification_ad = 2131493122;
        public static final int layout_top_guide = 2131493048;
        public static final int locker_cancel = 2131493154;
        public static final int mess_icon = 2131493420;
        public static final int mess_summary = 2131493423;
        public static final int mess_time = 2131493422;
        public static final int mess_title = 2131493421;
        public static final int message_left_corner_no_ads = 2131493417;
        public static final int message_right_corner_no_ads = 2131493418;
        public static final int needed = 2131493115;
        public static final int open_authority = 2131493188;
        public static final int open_locker = 2131493286;
        public static final int phone_icon = 2131493285;
        public static final int pop_cancelclose_button = 2131493120;
        public static final int pop_cancelopen_button = 2131493157;
        public static final int pop_close_button = 2131493119;
        public static final int pop_dialog_title = 2131493117;
        public static final int pop_icon_close = 2131493116;
        public static final int pop_icon_open = 2131493155;
        public static final int pop_open_button = 2131493156;
        public static final int pop_window = 2131493129;
        public static final int popup_cd_rootview = 2131493441;
        public static final int result_top = 2131493073;
        public static final int rl_charging_tag_layout = 2131493101;
        public static final int rl_delete = 2131493147;
        public static final int rl_notification_image = 2131493137;
        public static final int rl_notification_registor = 2131493144;
        public static final int root_rot = 2131493080;
        public static final int root_view = 2131493025;
        public static final int rv_filter = 2131493134;
        public static final int rv_notification = 2131493143;
        public static final int scroll_view = 2131493163;
        public static final int setting_cancel = 2131493208;
        public static final int setting_close = 2131493207;
        public static final int setting_title = 2131493206;
        public static final int shortcut = 2131493182;
        public static final int shortcut_bluetooth_view = 2131493168;
        public static final int shortcut_blur_root = 2131493162;
        public static final int shortcut_brightness_adjust_seek_bar = 2131493174;
        public static final int shortcut_brightness_text = 2131493173;
        public static final int shortcut_calculator_view = 2131493169;
        public static final int shortcut_gps_view = 2131493167;
        public static final int shortcut_hotspot_view = 2131493166;
        public static final int shortcut_layout_stub = 2131493183;
        public static final int shortcut_lock_screen_view = 2131493170;
        public static final int shortcut_mobile_data_view = 2131493164;
        public static final int shortcut_ringtone_view = 2131493172;
        public static final int shortcut_vibrate_view = 2131493171;
        public static final int shortcut_wifi_view = 2131493165;
        public static final int sl_charging_icon = 2131493103;
        public static final int sl_switcher_bg = 2131493175;
        public static final int sl_switcher_icon = 2131493176;
        public static final int sl_switcher_label = 2131493177;
        public static final int summary = 2131493256;
        public static final int textView_summary = 2131493113;
        /**
         * textView_title and textview_title differ only in letter case. Java treats them as two
         * fields, 2131493112 and 2131493078, so the capital V decides which value is used.
         */
        public static final int textView_title = 2131493112;
        public static final int textview_title = 2131493078;
        public static final int three_btn = 2131493098;
        public static final int time = 2131493091;
        public static final int title = 2131493087;
        public static final int title_layout = 2131493123;
        public static final int toast_text = 2131493179;
        public static final int top_layout = 2131493439;
        public static final int torch_surface = 2131493180;
        public static final int tv_cancel = 2131493135;
        public static final int tv_check = 2131493139;
        public static final int tv_choice_ad = 2131493124;
        public static final int tv_define = 2131493133;
        public static final int tv_detail_ads = 2131493128;
        public static final int tv_label = 2131493088;
        public static final int tv_name = 2131493140;
        public static final int tv_ok = 2131493136;
        public static final int tv_text = 2131493146;
        public static final int tv_text_ads = 2131493127;
        public static final int tv_title = 2131493131;
        public static final int tv_title_ads = 2131493126;
        public static final int unlock_include = 2131493100;
        public static final int unlock_shimmer_layout = 2131493099;
        public static final int v_v1 = 2131493132;
        public static final int viewholder = 2131493187;
        public static final int zan_one = 2131493096;
        public static final int zan_two = 2131493097;
    }

    /**
     * Values run from 2130837505 (ad_mark_grey) to 2130837893
     * (uma_selector_common_dialog_strong_introduce_button), listed in no particular numeric order.
     */
    final public static class Drawable {
        public static final int charginglocker_default_banner = 2130837629;
        public static final int notification_icon = 2130837817;
        public static final int ad_mark_grey = 2130837505;
        public static final int ads_click_background = 2130837506;
        public static final int item_background = 2130837882;
        public static final int all_background = 2130837509;
        public static final int authority_enable_background = 2130837513;
        /**
         * The screen-off drawables below use slightly different name patterns (with and without
         * "timeout", and "mimutes"). References must match each spelling exactly as declared.
         */
        public static final int charginglocker_tool_screen_off_1_mimutes = 2130837846;
        public static final int charginglocker_tool_screen_off_2_minutes = 2130837847;
        public static final int charginglocker_tool_screen_off_timeout_10_minutes = 2130837848;
        public static final int charginglocker_tool_screen_off_timeout_30_seconds = 2130837849;
        public static final int charginglocker_tool_screen_off_timeout_5_minutes = 2130837851;
        public static final int charginglocker_tool_screen_off_timeout_never = 2130837852;
        public static final int btn_close = 2130837543;
        public static final int button_layout = 2130837518;
        public static final int cancel = 2130837542;
        public static final int charginglocker_activity_backgroung = 2130837544;
        public static final int charginglocker_app_eixt_selector_purple_round_btn = 2130837545;
        public static final int charginglocker_battery_info = 2130837552;
        public static final int charginglocker_bg_brightness_seek_bar = 2130837579;
        public static final int charginglocker_brightness = 2130837580;
        public static final int charginglocker_calculator = 2130837581;
        public static final int charginglocker_call_to_action_back = 2130837626;
        public static final int charginglocker_charging_battery = 2130837627;
        public static final int charginglocker_clean_view_falsh = 2130837628;
        public static final int charginglocker_delete_icon = 2130837630;
        public static final int charginglocker_dialog_style = 2130837633;
        public static final int charginglocker_enable_authority = 2130837634;
        public static final int charginglocker_first = 2130837635;
        public static final int charginglocker_ic_full_charge = 2130837637;
        public static final int charginglocker_icon = 2130837638;
        public static final int charginglocker_icon_bluetooth_close = 2130837639;
        public static final int charginglocker_icon_bluetooth_open = 2130837640;
        public static final int charginglocker_icon_gps_close = 2130837641;
        public static final int charginglocker_icon_gps_open = 2130837642;
        public static final int charginglocker_icon_gray_arrow_right = 2130837643;
        public static final int charginglocker_icon_hotspot_close = 2130837644;
        public static final int charginglocker_icon_hotspot_open = 2130837646;
        public static final int charginglocker_launcher_clean_view_gadget = 2130837649;
        public static final int charginglocker_launcher_clean_view_windmill = 2130837656;
        public static final int charginglocker_locker_camera = 2130837658;
        public static final int charginglocker_locker_shortcut = 2130837659;
        public static final int charginglocker_menu = 2130837697;
        public static final int charginglocker_message_icon = 2130837698;
        public static final int charginglocker_messagecount_style = 2130837699;
        public static final int charginglocker_notification_back = 2130837700;
        public static final int charginglocker_notification_box_ad_text = 2130837709;
        public static final int charginglocker_notification_checkbox = 2130837741;
        public static final int charginglocker_notification_checked = 2130837762;
        public static final int charginglocker_notification_delete = 2130837800;
        public static final int charginglocker_notification_empty_white = 2130837801;
        public static final int charginglocker_notification_filter = 2130837802;
        public static final int charginglocker_notification_setting_off = 2130837803;
        public static final int charginglocker_one_tap_boost_result_bg = 2130837804;
        public static final int charginglocker_second = 2130837805;
        public static final int charginglocker_shape_new = 2130837834;
        public static final int charginglocker_shortcut_item_bg = 2130837837;
        public static final int charginglocker_three = 2130837838;
        public static final int charginglocker_tips_bg_whole = 2130837839;
        public static final int charginglocker_toll_vibrate_off = 2130837840;
        public static final int charginglocker_tool_mobile_data_close = 2130837842;
        public static final int charginglocker_tool_mobile_data_open = 2130837843;
        public static final int charginglocker_tool_ring_off = 2130837844;
        public static final int charginglocker_tool_ring_on = 2130837845;
        public static final int charginglocker_tool_vibrate_on = 2130837853;
        public static final int charginglocker_tool_wifi_off = 2130837856;
        public static final int charginglocker_tool_wifi_on = 2130837858;
        public static final int charginglocker_touchable_background_gray = 2130837860;
        public static final int charginglocker_translucent_corner_bg = 2130837862;
        public static final int charginglocker_unread_tips_bg = 2130837866;
        public static final int close_guide_button = 2130837869;
        public static final int common_full_open_on_phone = 2130837582;
        public static final int common_google_signin_btn_icon_dark = 2130837583;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837585;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837586;
        public static final int common_google_signin_btn_icon_light = 2130837588;
        public static final int common_google_signin_btn_icon_light_focused = 2130837590;
        public static final int common_google_signin_btn_icon_light_normal = 2130837591;
        /**
         * Color also declares common_google_signin_btn_text_dark and
         * common_google_signin_btn_text_light, with 2131427494 and 2131427495. Same names,
         * different tables and numbers, so both are always reached through their nested class.
         */
        public static final int common_google_signin_btn_text_dark = 2130837593;
        public static final int common_google_signin_btn_text_dark_focused = 2130837595;
        public static final int common_google_signin_btn_text_dark_normal = 2130837596;
        public static final int common_google_signin_btn_text_light = 2130837598;
        public static final int common_google_signin_btn_text_light_focused = 2130837600;
        public static final int common_google_signin_btn_text_light_normal = 2130837601;
        public static final int default_wallpaper_background = 2130837875;
        public static final int first_guide_back_color = 2130837876;
        public static final int first_guide_ok_button = 2130837877;
        public static final int first_guide_window = 2130837878;
        public static final int flight_mode = 2130837636;
        public static final int guide_bottom_permission_hint_bg = 2130837879;
        public static final int guide_top_permission_hint_bg = 2130837880;
        public static final int icon_feedback = 2130837680;
        public static final int lockscreen_icon = 2130837883;
        public static final int power_by_logo = 2130837827;
        public static final int smartlocker_close = 2130837885;
        public static final int touchable_background_gray = 2130837886;
        public static final int uma_common_dialog_bg = 2130837887;
        public static final int uma_common_dialog_bottom_bg = 2130837888;
        public static final int uma_common_dialog_button_bg = 2130837891;
        public static final int uma_selector_common_dialog_item = 2130837892;
        public static final int uma_selector_common_dialog_strong_introduce_button = 2130837893;
        public static final int update_dialog_close_press = 2130837889;
        public static final int remote_bg = 2130837884;
        public static final int sl_locker_guide_invite = 2130837863;
        public static final int sl_dialog_locker_guide_rect_corner_bg = 2130837861;
        public static final int sl_selector_btn_close = 2130837864;
        public static final int battery_msg_center_oval_icon = 2130837511;
        public static final int sl_selector_text_color_purple = 2130837865;
    }

    /**
     * Entries are written partly in hex and partly in decimal; the base of a literal does not
     * change the int it produces. Converted to one base, no two Color constants here share a
     * value. For example, charginglocker_locker_unlock_text_color, 2131427349, equals 0x7f0b0015,
     * and no hex entry uses 0x7f0b0015. Convert before comparing when adding a new entry.
     */
    final public static class Color {
        /**
         * 2131427349 is 0x7f0b0015 in hex, which falls between the hex entries
         * charginglocker_item_line (0x7f0b0013) and charginglocker_main_color_pressed
         * (0x7f0b0016).
         */
        public static final int charginglocker_locker_unlock_text_color = 2131427349;
        public static final int locker_unlock_tag_text_color = 2131427433;

        /**
         * 0x7f0b0003 is 2131427331 in decimal, so these hex entries sit in the same numeric range
         * as the decimal ones around them.
         */
        public static final int authority_enable = 0x7f0b0003;
        public static final int charginglocker_15_white = 0x7f0b0004;
        public static final int charginglocker_20_black = 0x7f0b0005;
        public static final int charginglocker_50_black = 0x7f0b0006;
        public static final int charginglocker_black = 0x7f0b000b;
        public static final int charginglocker_colorAccent = 0x7f0b000d;
        public static final int charginglocker_colorPrimaryDark = 0x7f0b000f;
        public static final int charginglocker_dark = 0x7f0b0010;
        public static final int charginglocker_green = 0x7f0b0012;
        public static final int charginglocker_item_line = 0x7f0b0013;
        public static final int charginglocker_main_color_pressed = 0x7f0b0016;
        public static final int charginglocker_red = 0x7f0b001f;
        public static final int charginglocker_text_color = 0x7f0b0041;
        public static final int charginglocker_translucent = 0x7f0b0043;
        public static final int charginglocker_transparent = 0x7f0b0044;
        public static final int charginglocker_white = 0x7f0b0045;
        public static final int cardview_dark_background = 2131427355;
        public static final int cardview_light_background = 2131427356;
        public static final int cardview_shadow_end_color = 2131427357;
        public static final int cardview_shadow_start_color = 2131427358;
        public static final int charginglocker_activity_color_end = 2131427335;
        public static final int charginglocker_activity_color_start = 2131427336;
        public static final int charginglocker_ad_btn_normal = 2131427338;
        public static final int charginglocker_close_locker = 2131427340;
        public static final int charginglocker_colorPrimary = 2131427342;
        public static final int charginglocker_dialog_blue = 2131427345;
        public static final int charginglocker_item_pressed = 2131427348;
        public static final int charginglocker_notification_box_guide_window_background = 2131427351;
        public static final int charginglocker_notification_filter_back = 2131427352;
        public static final int charginglocker_popupWindow_back = 2131427353;
        public static final int charginglocker_popupWindow_textcancel_color = 2131427354;
        public static final int charginglocker_switcher_view_off_icon_tint = 2131427361;
        public static final int charginglocker_switcher_view_on_icon_tint = 2131427362;
        /**
         * 2131427398 is 0x7f0b0046, one above charginglocker_white (0x7f0b0045), which is written
         * in hex.
         */
        public static final int charginglocker_yellow = 2131427398;
        /**
         * This is much higher than its _default, _disabled, _focused and _pressed variants
         * (2131427377 to 2131427380). The light counterpart below shows the same gap.
         */
        public static final int common_google_signin_btn_text_dark = 2131427494;
        public static final int common_google_signin_btn_text_dark_default = 2131427377;
        public static final int common_google_signin_btn_text_dark_disabled = 2131427378;
        public static final int common_google_signin_btn_text_dark_focused = 2131427379;
        public static final int common_google_signin_btn_text_dark_pressed = 2131427380;
        public static final int common_google_signin_btn_text_light = 2131427495;
        public static final int common_google_signin_btn_text_light_default = 2131427381;
        public static final int common_google_signin_btn_text_light_disabled = 2131427382;
        public static final int common_google_signin_btn_text_light_focused = 2131427383;
        public static final int common_google_signin_btn_text_light_pressed = 2131427384;
        public static final int locker_battery_card_transparent_bg = 2131427402;
        public static final int purple = 2131427454;
        public static final int purple_press = 2131427455;
        public static final int uma_dialog_button_normal = 2131427403;
        public static final int uma_dialog_button_pressed_bg = 2131427406;
        public static final int uma_dialog_button_strong_introduce_bg = 2131427413;
        public static final int uma_dialog_button_strong_introduce_pressed_bg = 2131427414;
        public static final int uma_dialog_button_weak_introduce = 2131427415;
        public static final int uma_dialog_content = 2131427416;
        public static final int uma_dialog_title = 2131427417;
        public static final int uma_text_color = 2131427418;
    }

}
