package com.solbemex;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
