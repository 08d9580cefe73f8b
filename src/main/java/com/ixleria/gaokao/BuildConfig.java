package com.ixleria.gaokao;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
