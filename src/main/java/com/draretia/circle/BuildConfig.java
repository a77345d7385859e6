package com.draretia.circle;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
