package com.tornerel.ads.exchange.inner.banner;

import android.app.Activity;
import android.view.View;

import com.tornerel.ads.exchange.inner.common.AdWebView;

/**
 * An HTML banner: the markup in an AdWebView, loaded once the page has finished; a navigation
 * the page starts after that is a click.
 */
public class HtmlBannerAdView extends BannerAdView {
    private Activity activity;

    public HtmlBannerAdView(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected View newView(String adm) {
        AdWebView webView = new AdWebView(activity);
        webView.setListener(new AdWebView.AdWebViewListener() {
            @Override
            public void onPageFinished() {
                // AdWebView calls this only for the first finished page, so onAdLoaded is reported
                // once.
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void onClicked(String url) {
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        });
        webView.loadHtml(adm);
        return webView;
    }
}
