/*
 * Receives the ads loaded by a feed request as a list, or the error.
 */
package com.tornerel.ads.exchange;

import java.util.List;

public interface FeedAdListener {
    void onAdLoaded(List<ExchangeFeedAd.FeedAdData> ads);

    void onAdFailedToLoad(ExchangeAdError error);
}
