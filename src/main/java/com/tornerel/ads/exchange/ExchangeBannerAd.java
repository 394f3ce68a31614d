/*
 * Shows one banner ad from an ad exchange inside a FrameLayout. request() posts a banner bid
 * request built from the ad size and bid floor, and turns the first bid into an HTML, VAST or
 * JSON-described banner view. showBanner then swaps that view in on the main thread. Every
 * listener callback is posted to a main-looper Handler, and each shown event schedules a new
 * request 30 seconds later, postponed while the banner is hidden. The requesting, loaded, hidden
 * and destroyed flags are shared between the network callback, the banner view's listener and the
 * timer; destroy() stops further requests and releases the current web view.
 */
package com.tornerel.ads.exchange;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.tornerel.ads.exchange.helper.ErrorCodeMapper;
import com.tornerel.ads.exchange.helper.ContentTypeUtils;
import com.tornerel.ads.exchange.inner.banner.BannerAdView;
import com.tornerel.ads.exchange.inner.banner.BannerWindow;
import com.tornerel.ads.exchange.inner.banner.HtmlBannerAdView;
import com.tornerel.ads.exchange.inner.banner.MsBannerAdView;
import com.tornerel.ads.exchange.inner.banner.VastBannerAdView;
import com.tornerel.ads.exchange.inner.common.AdWebView;
import com.tornerel.ads.exchange.inner.view.ViewUtils;
import com.tornerel.ads.exchange.ms.MsResponse;
import com.tornerel.ads.exchange.net.AdRequestClient;
import com.tornerel.ads.exchange.rtb.request.AdRequestFactory;
import com.tornerel.ads.exchange.rtb.request.RequestConfig;
import com.tornerel.ads.exchange.rtb.response.AdResponseParser;
import com.tornerel.ads.exchange.rtb.response.bid.AdResponseItem;
import com.tornerel.ads.exchange.util.DensityUtils;
import com.tornerel.ads.exchange.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeBannerAd extends FrameLayout {
    private final String tag = "ExchangeBannerAd";

    /**
     * Main-looper handler for every listener callback and for the delayed auto request, which is
     * why destroy() can cancel pending ones with removeCallbacksAndMessages(null).
     */
    private Handler handler;
    /**
     * The constructor's context cast to Activity; used to build banner views and to attach this
     * layout to BannerWindow.
     */
    private Activity activity;
    /**
     * Application context, used for building the request and for converting the banner size from
     * dp to pixels.
     */
    private Context context;

    private AdSize adSize;
    private float bidFloor;
    private String bannerHtml;

    /**
     * Set while a request is in flight so repeated request() calls, including auto requests, are
     * ignored; cleared on every network outcome.
     */
    private boolean requesting;
    /**
     * True once a banner view reports loaded, false again after a view load failure; it gates
     * reloadIfLoaded so failures only trigger retries after an earlier success.
     */
    private boolean loaded;
    private boolean destroyed;
    /**
     * Current banner view when it is an AdWebView, kept so it can be destroyed when replaced or in
     * destroy(); null for other view kinds.
     */
    private AdWebView bannerView;

    /**
     * Set when the banner view reports closed and cleared when it reports shown; while set, the
     * auto-request timer only reschedules itself.
     */
    private boolean hidden;

    private ExchangeAdListener listener;

    public ExchangeBannerAd(Context context) {
        this(context, null);
    }

    public ExchangeBannerAd(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * The context must be an Activity because it is cast below, or a ClassCastException is thrown;
     * the view itself is built on the application context. Defaults are the 320x50 size and a 0.05
     * bid floor.
     */
    public ExchangeBannerAd(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context.getApplicationContext(), attrs, defStyleAttr);
        this.context = context.getApplicationContext();
        activity = (Activity) context;

        adSize = AdSize.Banner_320_50;
        bidFloor = 0.05f;
        handler = new Handler(Looper.getMainLooper());
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setBidFloor(float bidFloor) {
        this.bidFloor = bidFloor;
    }

    /**
     * Hands this layout to the shared BannerWindow together with the activity and shows the window
     * with the given screen size.
     */
    public void show(int screenWidth, int screenHeight) {
        BannerWindow bannerWindow = BannerWindow.getInstance();
        bannerWindow.attach(activity, this);
        bannerWindow.show(screenWidth, screenHeight);
    }

    public void hide() {
        BannerWindow.getInstance().hide();
    }


    public void setListener(ExchangeAdListener listener) {
        this.listener = listener;
    }

    public String getBannerHtml() {
        return bannerHtml;
    }

    /**
     * Ignored while a request is in flight or after destroy(); otherwise sends one request to the
     * configured URL.
     */
    public void request() {
        if (requesting || destroyed) return;
        requesting = true;

        String url = RequestConfig.getUrl();
        loadBanner(url);
    }

    /**
     * Each notify method checks the listener when called and posts the callback to the main
     * looper, so listeners run on the main thread even when triggered from the network callback.
     */
    private void notifyFailedToLoad(final ExchangeAdError error) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailedToLoad(error);
                }
            });
        }
    }

    private void notifyLoaded() {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdLoaded();
                }
            });
        }
    }

    private void notifyClicked() {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdClicked();
                }
            });
        }
    }

    private void notifyShown() {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdShown();
                }
            });
        }
    }

    private void notifyClosed() {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdClosed();
                }
            });
        }
    }

    /**
     * Only the first bid of the first seat bid is used. A non-empty adm is rendered as HTML or
     * VAST according to the type derived from nurl; an empty adm is accepted only when nurl
     * carries JSON data, which becomes an MsBannerAdView.
     */
    private void loadBanner(String url) {
        try {
            AdRequestClient.post(url, RequestConfig.getHeaders(),
                    AdRequestFactory.createBannerRequest(context, DspMob.getTagId(),
                            DspMob.getAdUnitId(), bidFloor, adSize),
                    new AdRequestClient.AdRequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject json = new JSONObject(result);
                                Logger.log("Dsp",
                                        "Banner Result: " + json);

                                AdResponseItem bid = AdResponseParser.parse(json).getSeatBid(0).getBid(0);
                                String nurl = bid.getNurl();
                                String adm = bid.getAdm();

                                if (!TextUtils.isEmpty(adm)) {
                                    // The content type is taken from nurl, not from adm; any type
                                    // other than html or vast fails with the error mapped from
                                    // 204.
                                    String type = ContentTypeUtils.getType(nurl);
                                    BannerAdView adView = null;
                                    if ("html".equals(type)) {
                                        adView = new HtmlBannerAdView(activity);
                                        // Only HTML markup is kept for getBannerHtml(); VAST
                                        // markup is not stored.
                                        bannerHtml = adm;
                                    } else if ("vast".equals(type)) {
                                        adView = new VastBannerAdView(activity);
                                    }
                                    if (adView == null) {
                                        notifyFailedToLoad(ErrorCodeMapper.toError(204));
                                    } else {
                                        showBanner(adView, adm);
                                    }
                                } else {
                                    String type = ContentTypeUtils.getType(nurl);
                                    if ("json".equals(type)) {
                                        // The JSON payload is extracted from nurl itself; an empty
                                        // payload is reported as no fill.
                                        String adsJson = ContentTypeUtils.getData(nurl);
                                        if (!TextUtils.isEmpty(adsJson)) {
                                            MsResponse response =
                                                    MsResponse.parse(adsJson);
                                            MsBannerAdView adView =
                                                    new MsBannerAdView(activity, response);
                                            showBanner(adView, "");
                                        } else {
                                            notifyFailedToLoad(ExchangeAdError.noFill("No Fill"));
                                        }
                                    }  else {
                                        // Neither adm nor a JSON nurl: fail, and retry later only
                                        // if a banner loaded before.
                                        notifyFailedToLoad(ErrorCodeMapper.toError(204));
                                        reloadIfLoaded();
                                    }

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                notifyFailedToLoad(ExchangeAdError.internalError("Parse Result Exception"));
                                reloadIfLoaded();
                            }
                            // Cleared once the response has been handled, whether it produced a
                            // view or an error; the view itself is attached later on the main
                            // thread.
                            requesting = false;
                        }

                        @Override
                        public void onFail(int code) {
                            requesting = false;
                            notifyFailedToLoad(ErrorCodeMapper.toError(code));
                            reloadIfLoaded();
                        }
                    });
        } catch (Exception | Error e) {
            e.printStackTrace();
            notifyFailedToLoad(ExchangeAdError.internalError("RequestImpl Exception"));
            requesting = false;
        }
    }

    /**
     * Runs on the main thread because it changes the view tree. The banner view's events are wired
     * to this ad's flags and listener before the view is created from adm and replaces any
     * previous child.
     */
    private void showBanner(final BannerAdView adView, final String adm) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adView.setListener(new ExchangeAdListener() {
                    @Override
                    public void onAdLoaded() {
                        loaded = true;
                        notifyLoaded();
                    }

                    @Override
                    public void onAdShown() {
                        notifyShown();
                        hidden = false;
                        // Each shown event posts one auto request 30 seconds later.
                        scheduleAutoRequest();
                    }

                    @Override
                    public void onAdClicked() {
                        notifyClicked();
                    }

                    @Override
                    public void onAdClosed() {
                        notifyClosed();
                        hidden = true;
                    }

                    @Override
                    public void onAdFailedToLoad(ExchangeAdError error) {
                        loaded = false;
                        notifyFailedToLoad(error);
                    }
                });

                View view = adView.createView(adm);
                removeAllViews();
                // The previous web ad is released once it is out of the view tree.
                if (bannerView != null) {
                    bannerView.destroy();
                }
                // Non-web views are not tracked, so destroy() only releases web views.
                bannerView = view instanceof AdWebView ? (AdWebView) view : null;
                // Width and height come from adSize in dp converted to pixels, e.g. the default
                // 320x50; the child is then centered in this layout.
                ExchangeBannerAd.this.addView(view,
                        DensityUtils.dpToPx(context, adSize.getWidth()),
                        DensityUtils.dpToPx(context, adSize.getHeight()));
                LayoutParams bannerLayoutParams =
                        (LayoutParams) view.getLayoutParams();
                bannerLayoutParams.gravity = Gravity.CENTER;
            }
        });
    }

    /**
     * Used after failures: retries only if some banner has loaded before, so an ad that never
     * loaded does not keep polling.
     */
    private void reloadIfLoaded() {
        if (loaded) {
            scheduleAutoRequest();
        }
    }

    // Requests again after 30 seconds; while the banner is hidden the request is postponed.
    private void scheduleAutoRequest() {
        // Each call posts one delayed task. While hidden it re-posts itself every 30 seconds; once
        // visible it calls request(), which does nothing while another request is in flight or
        // after destroy().
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!hidden) {
                    Logger.log(tag, "Auto Request");
                    request();
                } else {
                    Logger.log(tag, "Auto Request Delay When Hidden");
                    scheduleAutoRequest();
                }
            }
        }, 30 * 1000);
    }

    /**
     * Marks the ad destroyed so request() and auto requests stop, drops pending callbacks and
     * delayed requests on the handler, releases the web view and detaches this layout from its
     * parent.
     */
    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (bannerView != null) {
            bannerView.destroy();
        }
        removeAllViews();

        ViewUtils.removeFromParent(this);
    }


    /**
     * Returns this layout, which is the container holding the banner view.
     */
    public View getAdView() {
        return this;
    }
}
