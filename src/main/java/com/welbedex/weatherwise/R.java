package com.welbedex.weatherwise;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060035;
    public static int colorPrimaryDark = 0x7f060036;
    public static int iconBackground = 0x7f06007a;
    public static int splashscreen_background = 0x7f06031b;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0800fd;
    public static int mapbox_logo_white = 0x7f08011a;
    public static int node_modules_exporouter_assets_arrow_down = 0x7f08014b;
    public static int node_modules_exporouter_assets_error = 0x7f08014c;
    public static int node_modules_exporouter_assets_file = 0x7f08014d;
    public static int node_modules_exporouter_assets_forward = 0x7f08014e;
    public static int node_modules_exporouter_assets_pkg = 0x7f08014f;
    public static int node_modules_exporouter_assets_sitemap = 0x7f080150;
    public static int node_modules_exporouter_assets_unmatched = 0x7f080151;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080152;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080153;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080154;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080155;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080156;
    public static int rn_edit_text_material = 0x7f08016d;
    public static int splashscreen_logo = 0x7f080172;
    public static int widget_button_bg = 0x7f08017e;
    public static int widget_meta_stale_bg = 0x7f08017f;
    public static int widget_placeholder = 0x7f080180;
    public static int widget_solid_bg = 0x7f080181;
    public static int wwise_logo = 0x7f080182;
  }

  public static final class id {
    private id() {}

    public static int widget_apply_button = 0x7f09021c;
    public static int widget_cancel_button = 0x7f09021d;
    public static int widget_header_subtitle = 0x7f09021e;
    public static int widget_header_title = 0x7f09021f;
    public static int widget_image = 0x7f090220;
    public static int widget_interval_hint = 0x7f090221;
    public static int widget_interval_label = 0x7f090222;
    public static int widget_interval_spinner = 0x7f090223;
    public static int widget_loading = 0x7f090224;
    public static int widget_location_label = 0x7f090225;
    public static int widget_location_switch = 0x7f090226;
    public static int widget_mapbox_logo = 0x7f090227;
    public static int widget_meta = 0x7f090228;
    public static int widget_open_app = 0x7f090229;
    public static int widget_product_error = 0x7f09022a;
    public static int widget_product_label = 0x7f09022b;
    public static int widget_product_spinner = 0x7f09022c;
    public static int widget_refresh = 0x7f09022d;
    public static int widget_settings = 0x7f09022e;
    public static int widget_settings_scroll = 0x7f09022f;
    public static int widget_site = 0x7f090230;
    public static int widget_site_input = 0x7f090231;
    public static int widget_site_label = 0x7f090232;
    public static int widget_slot_label = 0x7f090233;
    public static int widget_slot_spinner = 0x7f090234;
    public static int widget_style_label = 0x7f090235;
    public static int widget_style_spinner = 0x7f090236;
    public static int widget_subscribe_message = 0x7f090237;
    public static int widget_subscribe_overlay = 0x7f090238;
    public static int widget_timestamp = 0x7f090239;
    public static int widget_weatherwise_logo = 0x7f09023a;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0045;
  }

  public static final class layout {
    private layout() {}

    public static int wxwise_radar_widget = 0x7f0c0084;
    public static int wxwise_radar_widget_settings = 0x7f0c0085;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    public static int ic_launcher_round = 0x7f0e0002;
  }

  public static final class raw {
    private raw() {}

    public static int assets_fonts_spacemonoregular = 0x7f100000;
    public static int keep = 0x7f100003;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f100004;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f100005;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f100006;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f100007;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f100008;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f100009;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f10000a;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f10000b;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f10000c;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f10000d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f10000e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f10000f;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f100010;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f100011;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f100012;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f100013;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f100014;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f100015;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f100016;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f110020;
    public static int expo_splash_screen_resize_mode = 0x7f110070;
    public static int expo_splash_screen_status_bar_translucent = 0x7f110071;
    public static int expo_system_ui_user_interface_style = 0x7f110072;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f12000d;
    public static int Theme_App_SplashScreen = 0x7f120228;
  }

  public static final class xml {
    private xml() {}

    public static int wxwise_radar_widget_info = 0x7f140007;
  }
}
