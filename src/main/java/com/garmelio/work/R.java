package com.garmelio.work;

public final class R {
  private R() {}

  public static final class color {
    public static int brand=0x7f050021;
    public static int green=0x7f05005e;
    public static int ic_bg=0x7f050061;
    public static int muted=0x7f0502f0;
    public static int paper=0x7f0502f3;
    public static int red=0x7f0502fc;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground=0x7f070090;
    private drawable() {}
  }

  public static final class id {
    public static int offBanner=0x7f08011f;
    public static int offConnect=0x7f080120;
    public static int offNames=0x7f080121;
    public static int offPin=0x7f080122;
    public static int offPinWrap=0x7f080123;
    public static int offQueued=0x7f080124;
    public static int offScan=0x7f080125;
    public static int offSignIn=0x7f080126;
    public static int offSignOut=0x7f080127;
    public static int offWho=0x7f080128;
    public static int offline=0x7f080129;
    public static int refresh=0x7f08014f;
    public static int retry=0x7f080151;
    public static int server=0x7f080170;
    public static int srvdot=0x7f080186;
    public static int web=0x7f0801cf;
    private id() {}
  }

  public static final class layout {
    public static int activity_main=0x7f0b001c;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0d0000;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f10001c;
    public static int bad_qr=0x7f10001f;
    public static int cancel=0x7f10002d;
    public static int choose_photo=0x7f100031;
    public static int connected_ok=0x7f100033;
    public static int off_banner=0x7f1000aa;
    public static int off_connect=0x7f1000ab;
    public static int off_locked=0x7f1000ac;
    public static int off_no_people=0x7f1000ad;
    public static int off_pick_name=0x7f1000ae;
    public static int off_pin=0x7f1000af;
    public static int off_queued=0x7f1000b0;
    public static int off_scan=0x7f1000b1;
    public static int off_scanned=0x7f1000b2;
    public static int off_sign_in=0x7f1000b3;
    public static int off_sign_out=0x7f1000b4;
    public static int off_signed_in=0x7f1000b5;
    public static int off_sure=0x7f1000b6;
    public static int off_wrong_pin=0x7f1000b7;
    public static int offline_hint=0x7f1000b8;
    public static int offline_title=0x7f1000b9;
    public static int ok=0x7f1000ba;
    public static int retry=0x7f1000c0;
    public static int server_title=0x7f1000c5;
    public static int srv_off=0x7f1000c8;
    public static int srv_on=0x7f1000c9;
    private string() {}
  }

  public static final class style {
    public static int Theme_WorkApp=0x7f110274;
    private style() {}
  }

  public static final class xml {
    public static int file_paths=0x7f130000;
    private xml() {}
  }
}
