package com.tornerel.ads.exchange.inner;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Maps an Orientation onto the activity's requested screen orientation.
 */
public class OrientationLocker {
    /**
     * Locks the activity to the orientation; UNDEFINED leaves it as it is.
     */
    public static void lock(Activity activity, Orientation orientation) {
        // UNDEFINED and null match neither branch and change nothing.
        if (orientation == Orientation.PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == Orientation.LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
