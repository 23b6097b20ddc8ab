package com.fensalio.cob2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mb.sogebank";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sogeproduction";
  public static final boolean USE_DEMO = false;
  public static final String SENDER_ID = "YOUR_SENDER_ID";
  public static final String APP_TYPE = "android";
  public static final boolean USE_HASHED_DEVICE_ID = false;
  public static final String HARDCODDED_DEVICE_ID = "";
  public static final boolean USE_ENCRYPTION = true;
  public static final String SERVER_URL = "https://mobile.bank.example/bank/mobileAction.do?bankId=220";
  public static final String VERSION_NAME = "1.85";
  public static final int VERSION_CODE = 2002101307;
  public static final boolean DIAG_BUILD = false;
public static final String DELTA_URL = "https://mobile.bank.example/banking/";
public static final String WWW_DOWNLOAD_URL = "";
public static final boolean PREVENT_SCREENSHOT = false;
}
