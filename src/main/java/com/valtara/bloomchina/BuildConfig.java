package com.valtara.bloomchina;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
