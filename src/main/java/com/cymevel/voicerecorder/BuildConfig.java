package com.cymevel.voicerecorder;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
