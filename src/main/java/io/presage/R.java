package io.presage;

public final class R {
  private R() {}

  public static final class layout {
    private layout() {}
    
    public static final int presage_notification = 2131493006;
  }
  
  public static final class drawable {
    private drawable() {}
    
    public static final int btn_presage_mraid_close = 2131230819;
    public static final int ic_presage_notification_icon = 2131230899;
  }
  
  public static final class string {
    private string() {}
    
    public static final int presage_app_install_notification_title = 2131755152;
    public static final int presage_app_install_wait = 2131755153;
  }
  
  public static final class style {
    public static final int Presage_AdScreen = 2131820845;
    public static final int Presage_AdScreen_Translucent = 2131820846;
    
    private style() {}
  }
  
  public static final class raw {
    private raw() {}
    
    public static final int mraid = 2131689472;
  }
}
