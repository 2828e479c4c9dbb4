// Stand-in for Google Mobile Ads (play-services-ads): SDK start-up and app sound settings, kept only in fields.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static boolean initialized;
    public static boolean appMuted;
    public static float appVolume = 1f;

    public static void initialize(Context context) {
        initialized = true;
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }

    public static void setAppVolume(float volume) {
        appVolume = volume;
    }
}
