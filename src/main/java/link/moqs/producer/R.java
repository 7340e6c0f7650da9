package link.moqs.producer;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary = 2131099702;
    public static int iconBackground = 2131099763;
    public static int splashscreen_background = 2131100606;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131230952;
    public static int rn_edit_text_material = 2131231119;
    public static int splashscreen_logo = 2131231120;
    public static int studio_assets_assets_logo = 2131231121;
    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427399;
    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131755008;
    public static int ic_launcher_foreground = 2131755009;
    private mipmap() {}
  }

  public static final class raw {
    public static int keep = 2131886080;
    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131951645;
    public static int expo_system_ui_user_interface_style = 2131951777;
    public static int react_native_dev_server_ip = 2131951932;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2132017165;
    public static int Theme_App_SplashScreen = 2132017791;
    private style() {}
  }

  public static final class xml {
    public static int producer_update_paths = 2132148232;
    private xml() {}
  }
}
