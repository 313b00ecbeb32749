package jp.callevex.streaks_player.sample.sample_factory;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "jp.callevex.streaks_player.sample.sample_factory";
  public static final String BUILD_TYPE = "debug";
}
