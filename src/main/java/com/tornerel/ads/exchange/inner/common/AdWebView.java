package com.tornerel.ads.exchange.inner.common;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tornerel.ads.exchange.inner.AdClickHandler;

/**
 * The web view that the HTML ads share: JavaScript on; it tells its listener when the page has
 * finished loading, and a navigation that the page starts after that is a click, opened through
 * ClickHandler.
 */
public class AdWebView extends WebView {
    public interface AdWebViewListener {
        void onPageFinished();

        void onClicked(String url);
    }

    private AdWebViewListener listener;
    /**
     * Never cleared: after the first finished page, every navigation the page starts counts as a
     * click.
     */
    private boolean pageFinished;

    public AdWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!pageFinished) {
                    pageFinished = true;
                    if (listener != null) {
                        listener.onPageFinished();
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!pageFinished) {
                    // Redirects and loads before the page has finished stay inside the web view.
                    return false;
                }
                AdClickHandler.openUrl(getContext(), url);
                if (listener != null) {
                    listener.onClicked(url);
                }
                // True keeps the web view from loading the URL itself.
                return true;
            }
        });
    }

    public void setListener(AdWebViewListener listener) {
        this.listener = listener;
    }

    public void loadHtml(String html) {
        // No base URL: the markup's relative links have nothing to resolve against.
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
