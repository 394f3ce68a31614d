/*
 * Receives one loaded native ad's data, or the error when loading fails.
 */
package com.tornerel.ads.exchange;

public interface NativeAdListener {
    void onAdLoaded(ExchangeNativeAd.NativeAdData ad);

    void onAdFailedToLoad(ExchangeAdError error);
}
