package com.tornerel.ads.exchange.inner.interstitial.html;

import android.content.Context;
import android.view.ViewGroup;

import com.tornerel.ads.exchange.inner.common.AdWebView;

/**
 * The web view of an HTML interstitial; it carries the listener that hears when it is shown and
 * closed.
 */
public class HtmlAd extends AdWebView {
    public interface HtmlAdListener {
        void onShown();

        void onClosed();
    }

    /**
     * HtmlAd never calls this itself; whoever shows the view does.
     */
    private final HtmlAdListener adShownListener;
    private boolean fullScreen;

    public HtmlAd(Context context, HtmlAdListener adShownListener) {
        super(context);
        this.adShownListener = adShownListener;
    }

    public HtmlAdListener getAdShownListener() {
        return adShownListener;
    }

    /**
     * When true the view fills what its parent offers, whatever layout params it is added with.
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Changes the passed params object itself, overriding any size the caller asked for.
        if (fullScreen) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        super.setLayoutParams(params);
    }
}
