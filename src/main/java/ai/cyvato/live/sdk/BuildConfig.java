package ai.cyvato.live.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ai.cyvato.live.sdk";
  public static final String BUILD_TYPE = "release";
}
