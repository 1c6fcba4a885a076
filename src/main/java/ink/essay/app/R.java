package ink.essay.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 2131034165;

    public static int colorPrimaryDark = 2131034166;

    public static int iconBackground = 2131034223;

    public static int splashscreen_background = 2131034896;

    public static int widget_background = 2131034905;

    public static int widget_border = 2131034906;

    public static int widget_icon_tint = 2131034907;

    public static int widget_text_primary = 2131034908;

    public static int widget_text_secondary = 2131034909;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_images_composedark = 2131165360;

    public static int assets_images_composelight = 2131165361;

    public static int assets_images_defaultimg = 2131165362;

    public static int assets_images_doc_apikey = 2131165363;

    public static int assets_images_essaydark = 2131165364;

    public static int assets_images_essaylight = 2131165365;

    public static int assets_images_falldark = 2131165366;

    public static int assets_images_falllight = 2131165367;

    public static int assets_images_inboxdark = 2131165368;

    public static int assets_images_inboxlight = 2131165369;

    public static int assets_images_journallingdark = 2131165370;

    public static int assets_images_journallinglight = 2131165371;

    public static int assets_images_letterdark = 2131165372;

    public static int assets_images_letterlight = 2131165373;

    public static int assets_images_logo = 2131165374;

    public static int assets_images_notedark = 2131165375;

    public static int assets_images_notelight = 2131165376;

    public static int assets_images_plazadark = 2131165377;

    public static int assets_images_plazalight = 2131165378;

    public static int assets_images_themes_abitphilosophy = 2131165379;

    public static int assets_images_themes_invisiblecity = 2131165380;

    public static int assets_images_themes_shapedbytech = 2131165381;

    public static int assets_images_themes_theinbetween = 2131165382;

    public static int assets_images_themes_timewellwasted = 2131165383;

    public static int assets_images_timerdark = 2131165384;

    public static int assets_images_timerlight = 2131165385;

    public static int ic_chevron_left = 2131165415;

    public static int ic_chevron_right = 2131165416;

    public static int ic_launcher_background = 2131165420;

    public static int ic_refresh = 2131165428;

    public static int node_modules_exporouter_assets_arrow_down = 2131165492;

    public static int node_modules_exporouter_assets_error = 2131165493;

    public static int node_modules_exporouter_assets_file = 2131165494;

    public static int node_modules_exporouter_assets_forward = 2131165495;

    public static int node_modules_exporouter_assets_pkg = 2131165496;

    public static int node_modules_exporouter_assets_sitemap = 2131165497;

    public static int node_modules_exporouter_assets_unmatched = 2131165498;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165499;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165500;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165501;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165502;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165503;

    public static int plaza_widget_background = 2131165519;

    public static int rn_edit_text_material = 2131165522;

    public static int splashscreen_logo = 2131165524;
  }

  public static final class id {
    private id() {}

    public static int btn_next = 2131230830;

    public static int btn_prev = 2131230831;

    public static int essay_author = 2131230915;

    public static int essay_content = 2131230916;

    public static int page_indicator = 2131231076;

    public static int widget_container = 2131231241;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131296323;
  }

  public static final class layout {
    private layout() {}

    public static int plaza_large_widget_layout = 2131427452;

    public static int plaza_small_widget_layout = 2131427453;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_round = 2131558402;
  }

  public static final class raw {
    private raw() {}

    public static int assets_fonts_barlow_regular = 2131689472;

    public static int assets_fonts_notoserifsc_bold = 2131689473;

    public static int assets_fonts_notoserifsc_regular = 2131689474;

    public static int keep = 2131689475;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131689476;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131689477;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131689478;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131689479;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131689480;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131689481;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131689482;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131689483;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131689484;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131689485;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131689486;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131689487;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131689488;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131689489;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131689490;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131689491;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131689492;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131689493;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131689494;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131755037;

    public static int expo_splash_screen_resize_mode = 2131755090;

    public static int expo_splash_screen_status_bar_translucent = 2131755091;

    public static int expo_system_ui_user_interface_style = 2131755092;

    public static int plaza_large_widget_description = 2131755215;

    public static int plaza_small_widget_description = 2131755216;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131820557;

    public static int Theme_App_SplashScreen = 2131821090;
  }

  public static final class xml {
    private xml() {}

    public static int plaza_large_widget = 2131951618;

    public static int plaza_small_widget = 2131951619;
  }
}
