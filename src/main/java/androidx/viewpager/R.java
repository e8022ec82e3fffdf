package androidx.viewpager;

public final class R {

    private R() {}

    public static final class attr {

        private attr() {}


        public static int alpha = 2130837509;

        public static int font = 2130837545;

        public static int fontProviderAuthority = 2130837546;

        public static int fontProviderCerts = 2130837547;

        public static int fontProviderFetchStrategy = 2130837549;

        public static int fontProviderFetchTimeout = 2130837550;

        public static int fontProviderPackage = 2130837551;

        public static int fontProviderQuery = 2130837552;

        public static int fontStyle = 2130837554;

        public static int fontVariationSettings = 2130837555;

        public static int fontWeight = 2130837556;

        public static int ttcIndex = 2130837641;

    }

    public static final class color {

        private color() {}


        public static int notification_action_color_filter = 2130968599;

        public static int notification_icon_bg_color = 2130968600;

    }

    public static final class dimen {

        private dimen() {}


        public static int compat_button_inset_horizontal_material = 2131034112;

        public static int compat_button_inset_vertical_material = 2131034113;

        public static int compat_button_padding_horizontal_material = 2131034114;

        public static int compat_button_padding_vertical_material = 2131034115;

        public static int compat_control_corner_material = 2131034116;

        public static int compat_notification_large_icon_max_height = 2131034117;

        public static int compat_notification_large_icon_max_width = 2131034118;

        public static int notification_action_icon_size = 2131034160;

        public static int notification_action_text_size = 2131034161;

        public static int notification_big_circle_margin = 2131034162;

        public static int notification_content_margin_start = 2131034163;

        public static int notification_large_icon_height = 2131034164;

        public static int notification_large_icon_width = 2131034165;

        public static int notification_main_column_padding_top = 2131034166;

        public static int notification_media_narrow_margin = 2131034167;

        public static int notification_right_icon_size = 2131034168;

        public static int notification_right_side_padding_top = 2131034169;

        public static int notification_small_icon_background_padding = 2131034170;

        public static int notification_small_icon_size_as_large = 2131034171;

        public static int notification_subtext_size = 2131034172;

        public static int notification_top_pad = 2131034173;

        public static int notification_top_pad_large_text = 2131034174;

    }

    public static final class drawable {

        private drawable() {}


        public static int notification_action_background = 2131099767;

        public static int notification_bg = 2131099768;

        public static int notification_bg_low = 2131099769;

        public static int notification_bg_low_normal = 2131099770;

        public static int notification_bg_low_pressed = 2131099771;

        public static int notification_bg_normal = 2131099772;

        public static int notification_bg_normal_pressed = 2131099773;

        public static int notification_icon_background = 2131099774;

        public static int notification_template_icon_bg = 2131099776;

        public static int notification_template_icon_low_bg = 2131099777;

        public static int notification_tile_bg = 2131099778;

        public static int notify_panel_notification_icon_bg = 2131099779;

    }

    public static final class id {

        private id() {}


        public static int action_container = 2131230754;

        public static int action_divider = 2131230755;

        public static int action_image = 2131230756;

        public static int action_text = 2131230757;

        public static int actions = 2131230758;

        public static int async = 2131230768;

        public static int blocking = 2131230771;

        public static int chronometer = 2131230776;

        public static int forever = 2131230841;

        public static int icon = 2131230847;

        public static int icon_group = 2131230848;

        public static int info = 2131230850;

        public static int italic = 2131230853;

        public static int line1 = 2131230857;

        public static int line3 = 2131230858;

        public static int normal = 2131230866;

        public static int notification_background = 2131230867;

        public static int notification_main_column = 2131230868;

        public static int notification_main_column_container = 2131230869;

        public static int right_icon = 2131230876;

        public static int right_side = 2131230877;

        public static int tag_transition_group = 2131230897;

        public static int tag_unhandled_key_event_manager = 2131230898;

        public static int tag_unhandled_key_listeners = 2131230899;

        public static int text = 2131230901;

        public static int text2 = 2131230902;

        public static int time = 2131230904;

        public static int title = 2131230905;

    }

    public static final class integer {

        private integer() {}


        public static int status_bar_notification_info_maxnum = 2131296261;

    }

    public static final class layout {

        private layout() {}


        public static int notification_action = 2131361805;

        public static int notification_action_tombstone = 2131361806;

        public static int notification_template_custom_big = 2131361813;

        public static int notification_template_icon_group = 2131361814;

        public static int notification_template_part_chronometer = 2131361818;

        public static int notification_template_part_time = 2131361819;

    }

    public static final class string {

        private string() {}


        public static int status_bar_notification_info_overflow = 2131624279;

    }

    public static final class style {

        private style() {}


        public static int TextAppearance_Compat_Notification = 2131689508;

        public static int TextAppearance_Compat_Notification_Info = 2131689509;

        public static int TextAppearance_Compat_Notification_Line2 = 2131689511;

        public static int TextAppearance_Compat_Notification_Time = 2131689514;

        public static int TextAppearance_Compat_Notification_Title = 2131689516;

        public static int Widget_Compat_NotificationActionContainer = 2131689519;

        public static int Widget_Compat_NotificationActionText = 2131689520;

    }

    public static final class styleable {

        private styleable() {}


        public static int[] ColorStateListItem = { 16843173, 16843551, 16844359, 2130837509, 2130837567 };

        public static int ColorStateListItem_android_color = 0;

        public static int ColorStateListItem_android_alpha = 1;

        public static int ColorStateListItem_android_lStar = 2;

        public static int ColorStateListItem_alpha = 3;

        public static int ColorStateListItem_lStar = 4;

        public static int[] FontFamily = { 2130837546, 2130837547, 2130837548, 2130837549, 2130837550, 2130837551, 2130837552, 2130837553 };

        public static int FontFamily_fontProviderAuthority = 0;

        public static int FontFamily_fontProviderCerts = 1;

        public static int FontFamily_fontProviderFallbackQuery = 2;

        public static int FontFamily_fontProviderFetchStrategy = 3;

        public static int FontFamily_fontProviderFetchTimeout = 4;

        public static int FontFamily_fontProviderPackage = 5;

        public static int FontFamily_fontProviderQuery = 6;

        public static int FontFamily_fontProviderSystemFontFamily = 7;

        public static int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130837545, 2130837554, 2130837555, 2130837556, 2130837641 };

        public static int FontFamilyFont_android_font = 0;

        public static int FontFamilyFont_android_fontWeight = 1;

        public static int FontFamilyFont_android_fontStyle = 2;

        public static int FontFamilyFont_android_ttcIndex = 3;

        public static int FontFamilyFont_android_fontVariationSettings = 4;

        public static int FontFamilyFont_font = 5;

        public static int FontFamilyFont_fontStyle = 6;

        public static int FontFamilyFont_fontVariationSettings = 7;

        public static int FontFamilyFont_fontWeight = 8;

        public static int FontFamilyFont_ttcIndex = 9;

        public static int[] GradientColor = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };

        public static int GradientColor_android_startColor = 0;

        public static int GradientColor_android_endColor = 1;

        public static int GradientColor_android_type = 2;

        public static int GradientColor_android_centerX = 3;

        public static int GradientColor_android_centerY = 4;

        public static int GradientColor_android_gradientRadius = 5;

        public static int GradientColor_android_tileMode = 6;

        public static int GradientColor_android_centerColor = 7;

        public static int GradientColor_android_startX = 8;

        public static int GradientColor_android_startY = 9;

        public static int GradientColor_android_endX = 10;

        public static int GradientColor_android_endY = 11;

        public static int[] GradientColorItem = { 16843173, 16844052 };

        public static int GradientColorItem_android_color = 0;

        public static int GradientColorItem_android_offset = 1;

    }

}
