package com.solrebex;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
