/*
 * Adds the rewarded video's start, completion and reward callbacks to the general ad callbacks.
 */
package com.tornerel.ads.exchange;

public interface ExchangeRewardedVideoAdListener extends ExchangeAdListener {
    void onVideoStart();

    void onVideoCompleted();

    void onRewarded(ExchangeRewardedVideoAd.RewardItem item);
}
