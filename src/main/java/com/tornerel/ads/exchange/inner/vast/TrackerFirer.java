package com.tornerel.ads.exchange.inner.vast;

import android.content.Context;
import android.text.TextUtils;

import com.tornerel.ads.exchange.net.AdRequestClient;

import java.util.List;

/**
 * Sends each non-empty URL with no callback; a null list or empty entries are skipped.
 */
public class TrackerFirer {
    public static void fire(Context context, List<String> urls) {
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            if (!TextUtils.isEmpty(url)) {
                AdRequestClient.send(url, null, null);
            }
        }
    }
}
