package com.tornerel.ads.exchange.inner.banner;

import android.view.View;

import com.tornerel.ads.exchange.ExchangeAdListener;

/**
 * Makes the view of one banner ad. Each view it makes reports onAdShown when it is attached to a
 * window and onAdClosed when it is detached.
 */
public abstract class BannerAdView {
    /**
     * Read when each event fires, so a listener set after createView is still heard.
     */
    protected ExchangeAdListener listener;

    public void setListener(ExchangeAdListener listener) {
        this.listener = listener;
    }

    public View createView(String adm) {
        View view = newView(adm);
        // Fires on every attach and detach, so re-adding a view reports onAdShown again; one-time
        // work belongs behind a flag in onShown.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Runs even when no listener is set.
                onShown();
                if (listener != null) {
                    listener.onAdShown();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
        return view;
    }

    /**
     * The ad's view for the markup; it reports loaded or failed to the listener.
     */
    protected abstract View newView(String adm);

    /**
     * Called each time the view comes into a window, before the listener hears of it.
     */
    protected void onShown() {
    }
}
