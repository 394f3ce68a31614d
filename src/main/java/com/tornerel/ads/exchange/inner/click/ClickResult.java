package com.tornerel.ads.exchange.inner.click;

import android.net.Uri;

/**
 * The ways a click URL can be opened, tried in this order.
 */
public enum ClickResult {
    /** An app market link. */
    MARKET {
        @Override
        boolean matches(Uri uri) {
            // Scheme comparison ignores case.
            return "market".equalsIgnoreCase(uri.getScheme());
        }
    },
    /** A web page, opened in the browser. */
    BROWSER {
        @Override
        boolean matches(Uri uri) {
            return "http".equalsIgnoreCase(uri.getScheme())
                    || "https".equalsIgnoreCase(uri.getScheme());
        }
    },
    /** Any other scheme: a deep link into an app. */
    DEEP_LINK {
        @Override
        boolean matches(Uri uri) {
            // Also true for market and http(s) URLs; it wins only for them when the earlier
            // actions are not allowed.
            return uri.getScheme() != null;
        }
    };

    abstract boolean matches(Uri uri);
}
