package com.allenex.courseclient.pad;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
