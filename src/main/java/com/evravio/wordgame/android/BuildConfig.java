package com.evravio.wordgame.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
