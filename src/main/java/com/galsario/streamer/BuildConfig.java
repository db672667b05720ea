package com.galsario.streamer;

public final class BuildConfig {
  public static final boolean FLAG_A_ENABLED = true;

  public static final boolean FLAG_B_ENABLED = true;

  public static final boolean FLAG_C_DISABLED = false;

  public static final boolean FLAG_D_ENABLED = true;

  public static final boolean FLAG_E_ENABLED = true;

  public static final boolean FLAG_F_ENABLED = true;

  public static final boolean FLAG_G_DISABLED = false;

  public static final boolean FLAG_H_DISABLED = false;

  public static final boolean FLAG_I_ENABLED = true;

  public static final boolean FLAG_J_ENABLED = true;

  public static final boolean FLAG_K_ENABLED = true;

  public static final boolean FLAG_L_ENABLED = true;

  public static final boolean FLAG_M_ENABLED = true;

  public static final boolean FLAG_N_ENABLED = true;

  public static final long MAX_LONG_VALUE = 9223372036854775807L;

  public static final boolean FLAG_P_DISABLED = false;

  public static final int PACKED_VERSION = 50462720;

  public static final String KNOX_ADDON_PACKAGE = "com.galsario.streamer.addon.knox";

  public static final String KNOX_LEGACY_ADDON_PACKAGE = "com.galsario.streamer.addon.knox.legacy";

  public static final int ZERO_VALUE = 0;

  public static final String APP_PREFIX = "st";

  public static final String EMPTY_W = "";

  public static final String API_BASE_URL = "https://api.vendor.example";

  public static final String RELAY_API_BASE_URL = "https://relay.vendor.example";

  public static final String LOOKUP_API_BASE_URL = "https://lookup.vendor.example";

  public static final boolean DEBUG = false;

  public static final String ROOT_ADDON_PACKAGE = "com.galsario.streamer.addon.root";

  public static final String APPLICATION_ID = "com.galsario.streamer.csrs";

  public static final String ROOT_CODE = "STRA04";

  public static final String BUILD_TYPE = "release";

  public static final String FULL_VERSION_NAME = "3.7.4.16";

  public static final String FLAVOR = "vendorCloud";

  public static final String BRAND = "vendor";

  public static final String CLOUD_TYPE = "cloud";

  public static final int VERSION_CODE = 307041600;

  public static final String VERSION_NAME = "3.7.416";

  public static final String NULL_VALUE_I = null;

  public static final String REGION = "univ";

  public static final String NULL_VALUE_K = null;

  public static final String QA_API_BASE_URL = "https://qa.vendor.example";

  public static final String AWS_LOOKUP_URL = "https://lookup-rd.vendor.example";

  public static final boolean FLAG_LOWER_N_ENABLED = true;

  public static final String DEPLOY_CONFIG_FILE = "deploy.json";

  public static final String STREAMER_DATA_PATH = "/sdcard/vendor/streamer";

  public static final String EMPTY_Q = "";

  public static final String EMPTY_R = "";

  public static final String EMPTY_S = "";

  public static final boolean FLAG_T_DISABLED = false;

  public static final boolean FLAG_U_DISABLED = false;

  public static final boolean FLAG_V_DISABLED = false;

  public static final boolean FLAG_W_ENABLED = true;

  public static final boolean FLAG_X_DISABLED = false;

  public static final boolean FLAG_Y_ENABLED = true;

  public static final boolean FLAG_Z_DISABLED = false;

  public static final String[] SUPPORTED_ABIS = new String[0];
}
