package com.telririo.vbuluo.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
