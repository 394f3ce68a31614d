/*
 * Sets the SDK up, points bid requests at the exchange, and then starts each ad format from
 * onCreate, one after another, printing every callback as "format: event". Native and feed ads
 * come back as data and are drawn as rows in the vertical content layout, where each row is
 * registered for impression and click. The rewarded video shows itself as soon as it loads, and
 * the splash adds its view at that point. Both interstitials are started directly as activities
 * with inline content: an HTML page and a JSON ad.
 */
package com.tornerel.ads.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornerel.ads.exchange.DspMob;
import com.tornerel.ads.exchange.ExchangeAdError;
import com.tornerel.ads.exchange.ExchangeAdListener;
import com.tornerel.ads.exchange.ExchangeBannerAd;
import com.tornerel.ads.exchange.ExchangeFeedAd;
import com.tornerel.ads.exchange.ExchangeNativeAd;
import com.tornerel.ads.exchange.ExchangeRewardedVideoAd;
import com.tornerel.ads.exchange.ExchangeRewardedVideoAdListener;
import com.tornerel.ads.exchange.ExchangeSplashAd;
import com.tornerel.ads.exchange.FeedAdListener;
import com.tornerel.ads.exchange.InteractionListener;
import com.tornerel.ads.exchange.NativeAdListener;
import com.tornerel.ads.exchange.inner.Orientation;
import com.tornerel.ads.exchange.inner.interstitial.html.HtmlAd;
import com.tornerel.ads.exchange.inner.interstitial.html.HtmlAdManager;
import com.tornerel.ads.exchange.inner.interstitial.html.InterstitialActivity;
import com.tornerel.ads.exchange.inner.interstitial.ms.MsInterstitialActivity;
import com.tornerel.ads.exchange.rtb.request.RequestConfig;

import java.util.List;

/**
 * An app's activity: it sets the SDK up, then loads and shows each ad format, printing each
 * callback. The exchange's address comes in the intent's "exchange_url".
 */
public class ExampleActivity extends Activity {
    /**
     * Vertical list that holds the native and feed rows and the splash view; it is set in onCreate
     * before any load starts, so the load callbacks can add to it.
     */
    private LinearLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String exchangeUrl = getIntent().getStringExtra("exchange_url");
        // init and the bid URL are both set before the content view and every ad load below.
        DspMob.init(this, "example-tag", "example-unit");
        RequestConfig.setUrl(exchangeUrl + "/bid");

        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        setContentView(content);

        loadBanner();
        loadNative();
        loadFeed();
        loadRewardedVideo();
        showHtmlInterstitial();
        showJsonInterstitial(exchangeUrl);
        loadSplash();
    }

    /**
     * Every callback line in the output goes through here; for example, print("banner",
     * "onAdShown") writes "banner: onAdShown".
     */
    private void print(String format, String event) {
        System.out.println(format + ": " + event);
    }

    /**
     * Builds a listener that prints all five callbacks under the given format name; onLoaded, when
     * not null, runs right after the onAdLoaded line, and the splash uses it to add its view.
     */
    private ExchangeAdListener printer(final String format, final Runnable onLoaded) {
        return new ExchangeAdListener() {
            public void onAdLoaded() { print(format, "onAdLoaded"); if (onLoaded != null) onLoaded.run(); }
            public void onAdShown() { print(format, "onAdShown"); }
            public void onAdClicked() { print(format, "onAdClicked"); }
            public void onAdClosed() { print(format, "onAdClosed"); }
            public void onAdFailedToLoad(ExchangeAdError error) { print(format, "onAdFailedToLoad " + error.getMessage()); }
        };
    }

    /**
     * The banner is requested and then shown at once, at the screen's full width and height in
     * pixels, without waiting for onAdLoaded.
     */
    private void loadBanner() {
        ExchangeBannerAd banner = new ExchangeBannerAd(this);
        banner.setListener(printer("banner", null));
        banner.request();
        banner.show(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
    }

    /** Shows a native or feed ad as a title in a row, and registers the row for interaction. */
    private void showInRow(final String format, String title, View mediaView,
                           ExchangeNativeAd.NativeAdData nativeAd, ExchangeFeedAd.FeedAdData feedAd) {
        FrameLayout row = new FrameLayout(this);
        TextView titleView = new TextView(this);
        titleView.setText(title);
        row.addView(titleView);
        if (mediaView != null) {
            // The media view is sized 320 by 180 pixels and sits over the title, since a
            // FrameLayout stacks its children; each row is 200 pixels high.
            row.addView(mediaView, new FrameLayout.LayoutParams(320, 180));
        }
        content.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200));
        InteractionListener listener = new InteractionListener() {
            public void onImpression() { print(format, "onImpression"); }
            public void onClicked() { print(format, "onClicked"); }
        };
        // One of nativeAd and feedAd must be non-null: a null nativeAd sends the row to feedAd's
        // registration.
        if (nativeAd != null) {
            nativeAd.registerViewForInteraction(row, null, listener);
        } else {
            feedAd.registerViewForInteraction(row, null, listener);
        }
    }

    private void loadNative() {
        ExchangeNativeAd nativeAd = new ExchangeNativeAd(this);
        nativeAd.setListener(new NativeAdListener() {
            public void onAdLoaded(ExchangeNativeAd.NativeAdData ad) {
                print("native", "onAdLoaded " + ad.getTitle());
                showInRow("native", ad.getTitle(), ad.getMeidaView(), ad, null);
            }

            public void onAdFailedToLoad(ExchangeAdError error) {
                print("native", "onAdFailedToLoad " + error.getMessage());
            }
        });
        nativeAd.load();
    }

    private void loadFeed() {
        ExchangeFeedAd feedAd = new ExchangeFeedAd(this);
        feedAd.setListener(new FeedAdListener() {
            public void onAdLoaded(List<ExchangeFeedAd.FeedAdData> ads) {
                // Only the first ad of the loaded list is shown.
                ExchangeFeedAd.FeedAdData ad = ads.get(0);
                print("feed", "onAdLoaded " + ad.getTitle());
                showInRow("feed", ad.getTitle(), ad.getMeidaView(), null, ad);
            }

            public void onAdFailedToLoad(ExchangeAdError error) {
                print("feed", "onAdFailedToLoad " + error.getMessage());
            }
        });
        feedAd.load();
    }

    private void loadRewardedVideo() {
        final ExchangeRewardedVideoAd rewardedAd = new ExchangeRewardedVideoAd(this);
        // The rewarded listener below hands the five shared callbacks to this printer and prints
        // the three video callbacks itself.
        final ExchangeAdListener printer = printer("rewarded video", null);
        rewardedAd.setListener(new ExchangeRewardedVideoAdListener() {
            // Showing is started from onAdLoaded, so the video plays as soon as it has loaded.
            public void onAdLoaded() { printer.onAdLoaded(); rewardedAd.show(); }
            public void onAdShown() { printer.onAdShown(); }
            public void onAdClicked() { printer.onAdClicked(); }
            public void onAdClosed() { printer.onAdClosed(); }
            public void onAdFailedToLoad(ExchangeAdError error) { printer.onAdFailedToLoad(error); }
            public void onVideoStart() { print("rewarded video", "onVideoStart"); }
            public void onVideoCompleted() { print("rewarded video", "onVideoCompleted"); }
            public void onRewarded(ExchangeRewardedVideoAd.RewardItem item) { print("rewarded video", "onRewarded " + item); }
        });
        rewardedAd.load();
    }

    private void showHtmlInterstitial() {
        // The listener goes on the singleton manager rather than on the activity, and it is set
        // before the activity starts.
        HtmlAdManager.getInstance().setAdListener(new HtmlAd.HtmlAdListener() {
            public void onShown() { print("html interstitial", "onShown"); }
            public void onClosed() { print("html interstitial", "onClosed"); }
        });
        InterstitialActivity.start(this, "<h1>Sale</h1><a href='https://example.com/sale'>Open</a>",
                Orientation.PORTRAIT);
    }

    private void showJsonInterstitial(String exchangeUrl) {
        // This listener is static on the activity class, so it is set before start2.
        MsInterstitialActivity.setAdListener(printer("json interstitial", null));
        MsInterstitialActivity.start2(this, "{\"ad_type\":1,\"title\":\"Puzzle\",\"image_urls\":[\""
                + exchangeUrl + "/image.png\"],\"click_urls\":[\"https://example.com/puzzle\"]}");
    }

    private void loadSplash() {
        final ExchangeSplashAd splashAd = new ExchangeSplashAd(this);
        splashAd.setListener(printer("splash", new Runnable() {
            public void run() {
                // runOnUiThread performs the addView on the main thread whichever thread calls
                // onAdLoaded, and runs it right away when that thread is already the main one.
                runOnUiThread(new Runnable() {
                    public void run() {
                        content.addView(splashAd.getAdView());
                    }
                });
            }
        }));
        splashAd.load();
    }
}
