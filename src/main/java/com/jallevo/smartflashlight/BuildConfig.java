package com.jallevo.smartflashlight;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
