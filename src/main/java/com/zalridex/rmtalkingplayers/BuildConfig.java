package com.zalridex.rmtalkingplayers;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
