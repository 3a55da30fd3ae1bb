package androidx.fragment;

public final class R {
  private R() {}

  public static final class anim {
    public static int fragment_fast_out_extra_slow_in = 2130771996;

    private anim() {}
  }

  public static final class animator {
    public static int fragment_close_enter = 2130837507;
    public static int fragment_close_exit = 2130837508;
    public static int fragment_fade_enter = 2130837509;
    public static int fragment_fade_exit = 2130837510;
    public static int fragment_open_enter = 2130837511;
    public static int fragment_open_exit = 2130837512;

    private animator() {}
  }

  public static final class attr {
    public static int alpha = 2130968620;
    public static int font = 2130969057;
    public static int fontProviderAuthority = 2130969059;
    public static int fontProviderCerts = 2130969060;
    public static int fontProviderFetchStrategy = 2130969061;
    public static int fontProviderFetchTimeout = 2130969062;
    public static int fontProviderPackage = 2130969063;
    public static int fontProviderQuery = 2130969064;
    public static int fontStyle = 2130969066;
    public static int fontVariationSettings = 2130969067;
    public static int fontWeight = 2130969068;
    public static int ttcIndex = 2130969703;

    private attr() {}
  }

  public static final class color {
    public static int notification_action_color_filter = 2131100404;
    public static int notification_icon_bg_color = 2131100405;
    public static int ripple_material_light = 2131100421;
    public static int secondary_text_default_material_light = 2131100424;

    private color() {}
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 2131165270;
    public static int compat_button_inset_vertical_material = 2131165271;
    public static int compat_button_padding_horizontal_material = 2131165272;
    public static int compat_button_padding_vertical_material = 2131165273;
    public static int compat_control_corner_material = 2131165274;
    public static int compat_notification_large_icon_max_height = 2131165275;
    public static int compat_notification_large_icon_max_width = 2131165276;
    public static int notification_action_icon_size = 2131165957;
    public static int notification_action_text_size = 2131165958;
    public static int notification_big_circle_margin = 2131165959;
    public static int notification_content_margin_start = 2131165960;
    public static int notification_large_icon_height = 2131165961;
    public static int notification_large_icon_width = 2131165962;
    public static int notification_main_column_padding_top = 2131165963;
    public static int notification_media_narrow_margin = 2131165964;
    public static int notification_right_icon_size = 2131165965;
    public static int notification_right_side_padding_top = 2131165966;
    public static int notification_small_icon_background_padding = 2131165967;
    public static int notification_small_icon_size_as_large = 2131165968;
    public static int notification_subtext_size = 2131165969;
    public static int notification_top_pad = 2131165970;
    public static int notification_top_pad_large_text = 2131165971;

    private dimen() {}
  }

  public static final class drawable {
    public static int notification_action_background = 2131230935;
    public static int notification_bg = 2131230936;
    public static int notification_bg_low = 2131230937;
    public static int notification_bg_low_normal = 2131230938;
    public static int notification_bg_low_pressed = 2131230939;
    public static int notification_bg_normal = 2131230940;
    public static int notification_bg_normal_pressed = 2131230941;
    public static int notification_icon_background = 2131230942;
    public static int notification_template_icon_bg = 2131230944;
    public static int notification_template_icon_low_bg = 2131230945;
    public static int notification_tile_bg = 2131230946;
    public static int notify_panel_notification_icon_bg = 2131230947;

    private drawable() {}
  }

  public static final class id {
    public static int accessibility_action_clickable_span = 2131296271;
    public static int accessibility_custom_action_0 = 2131296272;
    public static int accessibility_custom_action_1 = 2131296273;
    public static int accessibility_custom_action_10 = 2131296274;
    public static int accessibility_custom_action_11 = 2131296275;
    public static int accessibility_custom_action_12 = 2131296276;
    public static int accessibility_custom_action_13 = 2131296277;
    public static int accessibility_custom_action_14 = 2131296278;
    public static int accessibility_custom_action_15 = 2131296279;
    public static int accessibility_custom_action_16 = 2131296280;
    public static int accessibility_custom_action_17 = 2131296281;
    public static int accessibility_custom_action_18 = 2131296282;
    public static int accessibility_custom_action_19 = 2131296283;
    public static int accessibility_custom_action_2 = 2131296284;
    public static int accessibility_custom_action_20 = 2131296285;
    public static int accessibility_custom_action_21 = 2131296286;
    public static int accessibility_custom_action_22 = 2131296287;
    public static int accessibility_custom_action_23 = 2131296288;
    public static int accessibility_custom_action_24 = 2131296289;
    public static int accessibility_custom_action_25 = 2131296290;
    public static int accessibility_custom_action_26 = 2131296291;
    public static int accessibility_custom_action_27 = 2131296292;
    public static int accessibility_custom_action_28 = 2131296293;
    public static int accessibility_custom_action_29 = 2131296294;
    public static int accessibility_custom_action_3 = 2131296295;
    public static int accessibility_custom_action_30 = 2131296296;
    public static int accessibility_custom_action_31 = 2131296297;
    public static int accessibility_custom_action_4 = 2131296298;
    public static int accessibility_custom_action_5 = 2131296299;
    public static int accessibility_custom_action_6 = 2131296300;
    public static int accessibility_custom_action_7 = 2131296301;
    public static int accessibility_custom_action_8 = 2131296302;
    public static int accessibility_custom_action_9 = 2131296303;
    public static int action_container = 2131296311;
    public static int action_divider = 2131296313;
    public static int action_image = 2131296314;
    public static int action_text = 2131296320;
    public static int actions = 2131296321;
    public static int async = 2131296335;
    public static int blocking = 2131296345;
    public static int chronometer = 2131296397;
    public static int dialog_button = 2131296440;
    public static int forever = 2131296496;
    public static int fragment_container_view_tag = 2131296497;
    public static int icon = 2131296513;
    public static int icon_group = 2131296514;
    public static int info = 2131296521;
    public static int italic = 2131296527;
    public static int line1 = 2131296538;
    public static int line3 = 2131296539;
    public static int normal = 2131296612;
    public static int notification_background = 2131296613;
    public static int notification_main_column = 2131296614;
    public static int notification_main_column_container = 2131296615;
    public static int right_icon = 2131296669;
    public static int right_side = 2131296670;
    public static int special_effects_controller_view_tag = 2131296718;
    public static int tag_accessibility_actions = 2131296744;
    public static int tag_accessibility_clickable_spans = 2131296745;
    public static int tag_accessibility_heading = 2131296746;
    public static int tag_accessibility_pane_title = 2131296747;
    public static int tag_screen_reader_focusable = 2131296751;
    public static int tag_transition_group = 2131296753;
    public static int tag_unhandled_key_event_manager = 2131296754;
    public static int tag_unhandled_key_listeners = 2131296755;
    public static int text = 2131296780;
    public static int text2 = 2131296781;
    public static int time = 2131296807;
    public static int title = 2131296808;
    public static int view_tree_lifecycle_owner = 2131296849;
    public static int view_tree_saved_state_registry_owner = 2131296851;
    public static int view_tree_view_model_store_owner = 2131296852;
    public static int visible_removing_fragment_view_tag = 2131296854;

    private id() {}
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum = 2131361859;

    private integer() {}
  }

  public static final class layout {
    public static int custom_dialog = 2131492902;
    public static int notification_action = 2131492971;
    public static int notification_action_tombstone = 2131492972;
    public static int notification_template_custom_big = 2131492973;
    public static int notification_template_icon_group = 2131492974;
    public static int notification_template_part_chronometer = 2131492975;
    public static int notification_template_part_time = 2131492976;

    private layout() {}
  }

  public static final class string {
    public static int status_bar_notification_info_overflow = 2131755264;

    private string() {}
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification = 2131820998;
    public static int TextAppearance_Compat_Notification_Info = 2131820999;
    public static int TextAppearance_Compat_Notification_Line2 = 2131821000;
    public static int TextAppearance_Compat_Notification_Time = 2131821001;
    public static int TextAppearance_Compat_Notification_Title = 2131821002;
    public static int Widget_Compat_NotificationActionContainer = 2131821361;
    public static int Widget_Compat_NotificationActionText = 2131821362;

    private style() {}
  }

  public static final class styleable {
    public static int[] ColorStateListItem = new int[] {
        16843173, 16843551, 16844359, 2130968620, 2130969155
    };

    public static int ColorStateListItem_android_color = 0;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_lStar = 4;

    public static int[] FontFamily = new int[] {
        2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065
    };

    public static int FontFamily_fontProviderAuthority = 0;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFetchStrategy = 2;

    public static int FontFamily_fontProviderFetchTimeout = 3;

    public static int FontFamily_fontProviderPackage = 4;

    public static int FontFamily_fontProviderQuery = 5;

    public static int FontFamily_fontProviderSystemFontFamily = 6;

    public static int[] FontFamilyFont = new int[] {
        16844082, 16844083, 16844095, 16844143, 16844144, 2130969057, 2130969066, 2130969067, 2130969068, 2130969703
    };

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

    public static int[] Fragment = new int[] {
        16842755, 16842960, 16842961
    };

    public static int Fragment_android_name = 0;

    public static int Fragment_android_id = 1;

    public static int Fragment_android_tag = 2;

    public static int[] FragmentContainerView = new int[] {
        16842755, 16842961
    };

    public static int FragmentContainerView_android_name = 0;

    public static int FragmentContainerView_android_tag = 1;

    public static int[] GradientColor = new int[] {
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
    };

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

    public static int[] GradientColorItem = new int[] {
        16843173, 16844052
    };

    public static int GradientColorItem_android_color = 0;

    public static int GradientColorItem_android_offset = 1;

    private styleable() {}
  }
}
