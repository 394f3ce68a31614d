package com.tornerel.ads.exchange.inner.vast;

import com.tornerel.ads.exchange.inner.vast.model.VastAd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide cache of loaded VAST ads, keyed by the raw ad response.
 */
public class VastCache {
    private static VastCache instance;

    /**
     * Nothing here removes entries; a put with the same key replaces the ad.
     */
    private final Map<String, VastAd> ads = new ConcurrentHashMap<>();

    private VastCache() {
    }

    /**
     * Synchronized so threads racing on first use share one instance.
     */
    public static synchronized VastCache getInstance() {
        if (instance == null) {
            instance = new VastCache();
        }
        return instance;
    }

    /**
     * Null keys or ads are ignored.
     */
    public void put(String key, VastAd ad) {
        if (key == null || ad == null) {
            return;
        }
        ads.put(key, ad);
    }

    public VastAd get(String key) {
        if (key == null) {
            return null;
        }
        return ads.get(key);
    }
}
