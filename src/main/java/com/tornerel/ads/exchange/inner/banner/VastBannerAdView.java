package com.tornerel.ads.exchange.inner.banner;

import android.app.Activity;
import android.view.View;

import com.tornerel.ads.exchange.ExchangeAdError;
import com.tornerel.ads.exchange.ExchangeMediaView;
import com.tornerel.ads.exchange.ExchangeRewardedVideoAd;
import com.tornerel.ads.exchange.ExchangeRewardedVideoAdListener;
import com.tornerel.ads.exchange.inner.vast.download.VastDownloader;
import com.tornerel.ads.exchange.inner.vast.model.VastAd;
import com.tornerel.ads.exchange.inner.vast.parser.VastParser;

/**
 * A video banner: the VAST markup's media file is downloaded first, then played.
 */
public class VastBannerAdView extends BannerAdView {
    private Activity activity;

    public VastBannerAdView(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected View newView(String adm) {
        final ExchangeMediaView mediaView = new ExchangeMediaView(activity);
        // Only the media view's taps are forwarded; the banner reports the rest itself.
        mediaView.registerAdListener(new ExchangeRewardedVideoAdListener() {
            @Override
            public void onAdLoaded() {}
            @Override
            public void onAdShown() {}
            @Override
            public void onAdFailedToLoad(ExchangeAdError error) {}

            @Override
            public void onAdClicked() {
                if (listener != null) {
                    listener.onAdClicked();
                }
            }

            @Override
            public void onRewarded(ExchangeRewardedVideoAd.RewardItem item) {}
            @Override
            public void onVideoStart() {}
            @Override
            public void onVideoCompleted() {}
            @Override
            public void onAdClosed() {}
        });
        // Parsing runs on the calling thread, so a parse failure is reported before createView
        // returns; the listener must be set beforehand to hear it.
        final VastAd vastAd = VastParser.parse(activity, adm);
        if (vastAd == null) {
            fail(ExchangeAdError.internalError("Vast Parse Failed"));
            // The caller still gets a view, though it never plays.
            return mediaView;
        }
        // An empty media URL also ends in a download failure; the callback arrives on the main
        // looper.
        VastDownloader.download(activity, vastAd.getMediaFileUrl(),
                new VastDownloader.VastDownloadListener() {
                    @Override
                    public void onComplete(boolean result) {
                        if (!result) {
                            fail(ExchangeAdError.networkError("Video Download Failed"));
                            return;
                        }
                        // The video view is set up only once the file is in the cache.
                        mediaView.initVideoView(vastAd);
                        if (listener != null) {
                            listener.onAdLoaded();
                        }
                    }
                });
        return mediaView;
    }

    private void fail(ExchangeAdError error) {
        if (listener != null) {
            listener.onAdFailedToLoad(error);
        }
    }
}
