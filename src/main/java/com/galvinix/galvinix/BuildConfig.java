package com.galvinix.galvinix;

public final class BuildConfig {
    public final static boolean DEBUG = false;

}
