package com.teltario.maxxaudio.audiowizard;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
