/*
 * Callbacks an ad sends as it loads, shows, is clicked, closes or fails.
 */
package com.tornerel.ads.exchange;

public interface ExchangeAdListener {
    void onAdLoaded();

    void onAdShown();

    void onAdClicked();

    void onAdClosed();

    void onAdFailedToLoad(ExchangeAdError error);
}
