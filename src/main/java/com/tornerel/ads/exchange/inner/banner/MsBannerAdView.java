package com.tornerel.ads.exchange.inner.banner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.tornerel.ads.exchange.ExchangeAdError;
import com.tornerel.ads.exchange.inner.AdClickHandler;
import com.tornerel.ads.exchange.inner.vast.TrackerFirer;
import com.tornerel.ads.exchange.inner.vast.util.UrlUtil;
import com.tornerel.ads.exchange.ms.MsImageLoader;
import com.tornerel.ads.exchange.ms.MsResponse;

import java.util.List;

/**
 * A banner from the JSON ad: its first image; the impression trackers fire when it is first
 * shown, the click trackers on the first tap.
 */
public class MsBannerAdView extends BannerAdView {
    private Activity activity;
    private MsResponse response;
    /**
     * These flags belong to this object, so every view it creates shares them.
     */
    private boolean impressed;
    private boolean clicked;

    public MsBannerAdView(Activity activity, MsResponse response) {
        this.activity = activity;
        this.response = response;
    }

    @Override
    protected View newView(String adm) {
        final ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final List<String> imageUrls = UrlUtil.parseUrls(response == null ? null : response.getImageUrls());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; with no URL the bitmap is null and a load failure is
                // reported.
                final Bitmap bitmap = imageUrls.isEmpty() ? null : MsImageLoader.loadBitmap(imageUrls.get(0));
                // The image view and the listener are touched only on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With no listener by then, the bitmap is dropped and the image stays
                        // empty.
                        if (listener == null) {
                            return;
                        }
                        if (bitmap == null) {
                            listener.onAdFailedToLoad(ExchangeAdError.networkError("Image Load Failed"));
                        } else {
                            imageView.setImageBitmap(bitmap);
                            listener.onAdLoaded();
                        }
                    }
                });
            }
        }).start();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is opened on every tap; only the trackers are limited to the first.
                AdClickHandler.handleClick(activity, response);
                if (!clicked && response != null) {
                    clicked = true;
                    TrackerFirer.fire(activity, UrlUtil.parseUrls(response.getClickTrackers()));
                }
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        });
        return imageView;
    }

    @Override
    protected void onShown() {
        // Called on every attach; the flag keeps the impression trackers to one firing.
        if (!impressed && response != null) {
            impressed = true;
            TrackerFirer.fire(activity, UrlUtil.parseUrls(response.getImpressionTrackers()));
        }
    }
}
