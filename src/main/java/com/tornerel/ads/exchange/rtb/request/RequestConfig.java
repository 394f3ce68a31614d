package com.tornerel.ads.exchange.rtb.request;

import java.util.HashMap;
import java.util.Map;

/**
 * Where bid requests go. The app sets the exchange's endpoint before loading ads.
 */
public class RequestConfig {
    /**
     * Null until setUrl is called.
     */
    private static String url;

    public static void setUrl(String url) {
        RequestConfig.url = url;
    }

    public static String getUrl() {
        return url;
    }

    public static Map<String, String> getHeaders() {
        // A new map on each call, so callers may change it freely.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("x-openrtb-version", "2.5");
        return headers;
    }
}
