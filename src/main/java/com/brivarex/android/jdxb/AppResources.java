/*
 * Holds integer resource identifiers, with one nested holder class per resource kind: colors,
 * drawables, view ids, layouts, the launcher icon, raw files, strings, themes and XML files.
 * Nothing here reads or checks the resources. Code that needs one reads a field such as
 * layout.activity_main and passes the number to an Android call that takes a resource id. The
 * outer class and every holder have only a private constructor, so all access is through the
 * static fields.
 */
package com.brivarex.android.jdxb;

public final class AppResources {
  // This class is not meant to be instantiated.
  private AppResources() {}

  public static final class color {
    private color() {}

    /**
     * The fields are static but not final, so they are not compile-time constants. A reference to
     * one is not copied into the caller, and each read returns the field's current value.
     */
    public static int black = 0x7f050021;
    public static int colorAccent = 0x7f050035;
    public static int colorPrimary = 0x7f050036;
    public static int colorPrimaryDark = 0x7f050037;
    public static int colorStatusBar = 0x7f050038;
    public static int colorTop = 0x7f050039;
    public static int purple_200 = 0x7f0500d7;
    public static int purple_500 = 0x7f0500d8;
    public static int purple_700 = 0x7f0500d9;
    public static int teal_200 = 0x7f0500e7;
    public static int teal_700 = 0x7f0500e8;
    public static int white = 0x7f0500ed;
  }

  public static final class drawable {
    private drawable() {}

    public static int back_gray = 0x7f070058;
    public static int back_white = 0x7f070059;
    public static int bg = 0x7f07005a;
    public static int bg2 = 0x7f07005b;
    public static int bg3 = 0x7f07005c;
    public static int bg4 = 0x7f07005d;
    public static int bg5 = 0x7f07005e;
    public static int bg6 = 0x7f07005f;
    public static int bg7 = 0x7f070060;
    public static int ic_launcher_background = 0x7f070091;
    public static int ic_launcher_foreground = 0x7f070092;
    public static int launch_background = 0x7f070097;
    public static int launcher_logo = 0x7f070098;
    public static int launcher_logo2 = 0x7f070099;
    public static int launcher_logo3 = 0x7f07009a;
    public static int loading = 0x7f07009b;
    public static int loading2 = 0x7f07009c;
    public static int loading3 = 0x7f07009d;
    public static int logo_slogan = 0x7f07009e;
    public static int logo_slogan2 = 0x7f07009f;
    public static int logo_slogan3 = 0x7f0700a0;
    public static int logo_slogan4 = 0x7f0700a1;
    public static int rounded_button_background = 0x7f0700c5;
    public static int shape = 0x7f0700c6;
    public static int slogan6 = 0x7f0700c7;
  }

  /**
   * Ids for individual views; webview and wv_webview are two distinct ids, not aliases of one
   * another.
   */
  public static final class id {
    private id() {}

    public static int back_btn = 0x7f08005d;
    public static int bgImageView = 0x7f080063;
    public static int bgView = 0x7f080064;
    public static int loadingImageView = 0x7f0800fd;
    public static int loadingTextView = 0x7f0800fe;
    public static int logoSloganImageView = 0x7f080100;
    public static int nameText = 0x7f08013a;
    public static int reloadBtn = 0x7f080168;
    public static int title_text = 0x7f0801db;
    public static int versionText = 0x7f0801ee;
    public static int view = 0x7f0801f0;
    public static int webview = 0x7f0801fa;
    public static int wv_webview = 0x7f080202;
  }

  /**
   * Layout ids name whole layout files rather than single views, unlike the entries in the id
   * holder.
   */
  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
    public static int activity_web_view = 0x7f0b001d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
  }

  /**
   * Raw resources are files kept as they are, without compilation into a typed resource, so only a
   * stream of their bytes can be opened.
   */
  public static final class raw {
    private raw() {}

    public static int background = 0x7f0e0000;

    public static int no_notice = 0x7f0e0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001f;
    public static int loading = 0x7f0f0057;
    public static int reload_btn = 0x7f0f0096;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f100008;
    public static int LaunchTheme = 0x7f1000ea;
    public static int NormalTheme = 0x7f1000f5;
    public static int Theme_MyApplication = 0x7f1001f6;
  }

  /**
   * Ids of resources of the XML kind; the numbers alone say nothing about what the files contain.
   */
  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f120000;
    public static int network_security_config = 0x7f120003;
  }
}
