package com.quavazo.tmslib;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int ic_launcher_background=0x7f070096;

    public static final int btn_home=0x7f07006e;

    public static final int btn_home2=0x7f07006f;

    private drawable() {}
  }

  public static final class id {
    public static final int btnhome=0x7f08003b;

    public static final int lin_all=0x7f0800b2;

    public static final int lin_all1=0x7f0800b3;

    private id() {}
  }

  public static final class layout {
    public static final int homefloatbtn=0x7f0b003b;

    public static final int webview_p=0x7f0b0055;

    private layout() {}
  }

  public static final class string {
    public static final int app_name=0x7f0d002f;

    private string() {}
  }
}
