package com.qualatix.hellowchat;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
