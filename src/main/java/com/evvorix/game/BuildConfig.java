package com.evvorix.game;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
