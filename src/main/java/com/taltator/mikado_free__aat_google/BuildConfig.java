package com.taltator.mikado_free__aat_google;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
