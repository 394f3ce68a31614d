package com.tornerel.ads.exchange;

import android.content.Context;

/**
 * The SDK's set-up: the app calls init once with its tag and ad unit ids before loading ads.
 */
public class DspMob {
    private static Context context;
    private static String tagId;
    private static String adUnitId;

    public static void init(Context context, String tagId, String adUnitId) {
        // Keeps the application context, so the static field does not hold the caller's activity.
        // Getters return null before init.
        DspMob.context = context.getApplicationContext();
        DspMob.tagId = tagId;
        DspMob.adUnitId = adUnitId;
    }

    public static Context getContext() {
        return context;
    }

    public static String getTagId() {
        return tagId;
    }

    public static String getAdUnitId() {
        return adUnitId;
    }
}
