package com.tornerel.ads.exchange.helper;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Reads the nurl's query: type is html, vast or json, and data holds the JSON of a json ad.
 */
public class ContentTypeUtils {

    public static String getType(String nurl) {
        return query(nurl, "type");
    }

    public static String getData(String nurl) {
        return query(nurl, "data");
    }

    private static String query(String nurl, String key) {
        // Null or empty input gives null without parsing.
        if (TextUtils.isEmpty(nurl)) {
            return null;
        }
        try {
            // A missing key gives null. Opaque URIs such as "mailto:x" throw, and also give null.
            return Uri.parse(nurl).getQueryParameter(key);
        } catch (UnsupportedOperationException e) {
            // not a hierarchical URI
            return null;
        }
    }
}
