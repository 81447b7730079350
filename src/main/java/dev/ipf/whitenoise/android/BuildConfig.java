package dev.ipf.whitenoise.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "dev.ipf.whitenoise.android.dev.pr1496";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "devZapstore";
  public static final int VERSION_CODE = 100331;
  public static final String VERSION_NAME = "2026.7.6-dev-pr1496-debug";
  public static final String FLAVOR_distribution = "zapstore";
  public static final String FLAVOR_environment = "dev";
  public static final String MDK_SHORT_SHA = "b9ac1146";
  public static final boolean SELF_UPDATE_ENABLED = true;
  public static final String WHITENOISE_AUDIT_LOG_AUTH_TOKEN = "";
  public static final String WHITENOISE_AUDIT_LOG_ENDPOINT = "";
  public static final String WHITENOISE_DEEP_LINK_SCHEME = "whitenoise-dev";
  public static final String WHITENOISE_DEPLOYMENT_ENVIRONMENT = "dev";
  public static final String WHITENOISE_OTLP_AUTH_TOKEN = "";
  public static final String WHITENOISE_OTLP_ENDPOINT = "";
  public static final String WHITENOISE_PUSH_RELAY_HINT = "";
  public static final String WHITENOISE_PUSH_SERVER_PUBKEY_HEX = "";
  public static final String WHITENOISE_TELEMETRY_TENANT = "whitenoise-android-dev";
}
