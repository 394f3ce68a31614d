package com.tornerel.ads.exchange.inner.interstitial.html;

import android.text.TextUtils;

import com.tornerel.ads.exchange.DspMob;

/**
 * Creates the HTML interstitial's ad view; the app sets the listener before it starts the
 * InterstitialActivity.
 */
public class HtmlAdManager {
    private static final HtmlAdManager INSTANCE = new HtmlAdManager();

    private HtmlAd.HtmlAdListener adListener;

    private HtmlAdManager() {
    }

    public static HtmlAdManager getInstance() {
        return INSTANCE;
    }

    public void setAdListener(HtmlAd.HtmlAdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Returns null for empty HTML, else a new ad view loading it.
     */
    public HtmlAd createAd(String html) {
        if (TextUtils.isEmpty(html)) {
            return null;
        }
        // Each ad keeps the listener set at this moment; a later setAdListener does not reach ads
        // already created.
        HtmlAd ad = new HtmlAd(DspMob.getContext(), adListener);
        ad.loadHtml(html);
        return ad;
    }
}
