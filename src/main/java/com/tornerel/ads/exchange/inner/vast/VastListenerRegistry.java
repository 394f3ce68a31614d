package com.tornerel.ads.exchange.inner.vast;

import com.tornerel.ads.exchange.ExchangeRewardedVideoAdListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registry handing rewarded video listeners to VastActivity by key.
 */
public class VastListenerRegistry {
    private static VastListenerRegistry instance;

    /**
     * Nothing here removes listeners; each is held until replaced under its key.
     */
    private final Map<String, ExchangeRewardedVideoAdListener> listeners =
            new ConcurrentHashMap<>();

    private VastListenerRegistry() {
    }

    /**
     * Synchronized so threads racing on first use share one instance.
     */
    public static synchronized VastListenerRegistry getInstance() {
        if (instance == null) {
            instance = new VastListenerRegistry();
        }
        return instance;
    }

    /**
     * Null keys or listeners are ignored.
     */
    public void register(String key, ExchangeRewardedVideoAdListener listener) {
        if (key == null || listener == null) {
            return;
        }
        // The same key replaces the earlier listener; only the last one registered hears
        // VastActivity.
        listeners.put(key, listener);
    }

    public ExchangeRewardedVideoAdListener get(String key) {
        if (key == null) {
            return null;
        }
        return listeners.get(key);
    }
}
