package androidx.viewpager;

public final class R {

    private R() {
    }

    public static final class attr {

        private attr() {
        }

        public static int alpha = 2130837504;
        public static int font = 2130837508;
        public static int fontProviderAuthority = 2130837509;
        public static int fontProviderCerts = 2130837510;
        public static int fontProviderFetchStrategy = 2130837511;
        public static int fontProviderFetchTimeout = 2130837512;
        public static int fontProviderPackage = 2130837513;
        public static int fontProviderQuery = 2130837514;
        public static int fontStyle = 2130837515;
        public static int fontVariationSettings = 2130837516;
        public static int fontWeight = 2130837517;
        public static int ttcIndex = 2130837521;
    }

    public static final class color {

        private color() {
        }

        public static int notification_action_color_filter = 2130968593;
        public static int notification_icon_bg_color = 2130968594;
        public static int ripple_material_light = 2130968595;
        public static int secondary_text_default_material_light = 2130968596;
    }

    public static final class dimen {

        private dimen() {
        }

        public static int compat_button_inset_horizontal_material = 2131034112;
        public static int compat_button_inset_vertical_material = 2131034113;
        public static int compat_button_padding_horizontal_material = 2131034114;
        public static int compat_button_padding_vertical_material = 2131034115;
        public static int compat_control_corner_material = 2131034116;
        public static int compat_notification_large_icon_max_height = 2131034117;
        public static int compat_notification_large_icon_max_width = 2131034118;
        public static int notification_action_icon_size = 2131034119;
        public static int notification_action_text_size = 2131034120;
        public static int notification_big_circle_margin = 2131034121;
        public static int notification_content_margin_start = 2131034122;
        public static int notification_large_icon_height = 2131034123;
        public static int notification_large_icon_width = 2131034124;
        public static int notification_main_column_padding_top = 2131034125;
        public static int notification_media_narrow_margin = 2131034126;
        public static int notification_right_icon_size = 2131034127;
        public static int notification_right_side_padding_top = 2131034128;
        public static int notification_small_icon_background_padding = 2131034129;
        public static int notification_small_icon_size_as_large = 2131034130;
        public static int notification_subtext_size = 2131034131;
        public static int notification_top_pad = 2131034132;
        public static int notification_top_pad_large_text = 2131034133;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int notification_action_background = 2131099690;
        public static int notification_bg = 2131099691;
        public static int notification_bg_low = 2131099692;
        public static int notification_bg_low_normal = 2131099693;
        public static int notification_bg_low_pressed = 2131099694;
        public static int notification_bg_normal = 2131099695;
        public static int notification_bg_normal_pressed = 2131099696;
        public static int notification_icon_background = 2131099697;
        public static int notification_template_icon_bg = 2131099698;
        public static int notification_template_icon_low_bg = 2131099699;
        public static int notification_tile_bg = 2131099700;
        public static int notify_panel_notification_icon_bg = 2131099701;
    }

    public static final class id {

        private id() {
        }

        public static int action_container = 2131165217;
        public static int action_divider = 2131165218;
        public static int action_image = 2131165219;
        public static int action_text = 2131165220;
        public static int actions = 2131165221;
        public static int async = 2131165224;
        public static int blocking = 2131165226;
        public static int chronometer = 2131165227;
        public static int forever = 2131165230;
        public static int icon = 2131165231;
        public static int icon_group = 2131165232;
        public static int info = 2131165234;
        public static int italic = 2131165235;
        public static int line1 = 2131165237;
        public static int line3 = 2131165238;
        public static int normal = 2131165240;
        public static int notification_background = 2131165241;
        public static int notification_main_column = 2131165242;
        public static int notification_main_column_container = 2131165243;
        public static int right_icon = 2131165244;
        public static int right_side = 2131165245;
        public static int tag_transition_group = 2131165252;
        public static int tag_unhandled_key_event_manager = 2131165253;
        public static int tag_unhandled_key_listeners = 2131165254;
        public static int text = 2131165255;
        public static int text2 = 2131165256;
        public static int time = 2131165257;
        public static int title = 2131165258;
    }

    public static final class integer {

        private integer() {
        }

        public static int status_bar_notification_info_maxnum = 2131230721;
    }

    public static final class layout {

        private layout() {
        }

        public static int notification_action = 2131296257;
        public static int notification_action_tombstone = 2131296258;
        public static int notification_template_custom_big = 2131296259;
        public static int notification_template_icon_group = 2131296260;
        public static int notification_template_part_chronometer = 2131296261;
        public static int notification_template_part_time = 2131296262;
    }

    public static final class string {

        private string() {
        }

        public static int status_bar_notification_info_overflow = 2131492895;
    }

    public static final class style {

        private style() {
        }

        public static int TextAppearance_Compat_Notification = 2131558404;
        public static int TextAppearance_Compat_Notification_Info = 2131558405;
        public static int TextAppearance_Compat_Notification_Line2 = 2131558406;
        public static int TextAppearance_Compat_Notification_Time = 2131558407;
        public static int TextAppearance_Compat_Notification_Title = 2131558408;
        public static int Widget_Compat_NotificationActionContainer = 2131558409;
        public static int Widget_Compat_NotificationActionText = 2131558410;
    }

    public static final class styleable {

        private styleable() {
        }

        public static int ColorStateListItem_alpha = 2;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFetchStrategy = 2;
        public static int FontFamily_fontProviderFetchTimeout = 3;
        public static int FontFamily_fontProviderPackage = 4;
        public static int FontFamily_fontProviderQuery = 5;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] ColorStateListItem = {16843173, 16843551, 2130837504};
        public static int[] FontFamily = {2130837509, 2130837510, 2130837511, 2130837512, 2130837513, 2130837514};
        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130837508, 2130837515, 2130837516, 2130837517, 2130837521};
        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] GradientColorItem = {16843173, 16844052};
    }
}
