package de.elrorix.appstore;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int lp_background = 0x7f030004;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_brand = 0x7f05000a;
    public static int ic_launcher_background = 0x7f050011;
    public static int ic_launcher_foreground = 0x7f050012;
    public static int ic_launcher_monochrome = 0x7f050013;
    public static int ic_stat_store = 0x7f050014;
    public static int icon_batterymonitor = 0x7f050015;
    public static int icon_weather = 0x7f050016;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;
    public static int ic_launcher_round = 0x7f090001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;
    public static int launcher_name = 0x7f0a0010;
  }

  public static final class style {
    private style() {}

    public static int Theme_ElroRixStore = 0x7f0b000a;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0d0000;
  }
}
