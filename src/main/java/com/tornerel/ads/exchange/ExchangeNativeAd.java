/*
 * Requests a native ad from the exchange, turns the winning bid into a Data object and hands it to
 * a NativeAdListener. load() posts an OpenRTB request; the callback takes the first bid of the
 * first seat and reads either its adm as native JSON through parseNativeResponse or, when adm is
 * empty, a JSON payload in its nurl through parseMsResponse. Ads with video start a media download
 * while being parsed, and the download callback, not the response callback, then reports the
 * result and clears loading. Every path shares the loading and destroyed flags, so each finished
 * path must clear loading or later load() calls stay no-ops. After loading, Data tracks
 * impressions and clicks on the views the app registers.
 */
package com.tornerel.ads.exchange;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.tornerel.ads.exchange.net.AdRequestClient;
import com.tornerel.ads.exchange.rtb.request.AdRequestFactory;
import com.tornerel.ads.exchange.rtb.request.RequestConfig;
import com.tornerel.ads.exchange.rtb.response.bid.AdResponseItem;
import com.tornerel.ads.exchange.rtb.response.AdResponseParser;
import com.tornerel.ads.exchange.util.AppInstallChecker;
import com.tornerel.ads.exchange.util.Logger;
import com.tornerel.ads.exchange.inner.ImpressionTracker;
import com.tornerel.ads.exchange.inner.AdClickHandler;
import com.tornerel.ads.exchange.inner.click.ClickResult;
import com.tornerel.ads.exchange.inner.click.ClickHandler;
import com.tornerel.ads.exchange.inner.vast.download.VastDownloader;
import com.tornerel.ads.exchange.inner.vast.util.UrlUtil;
import com.tornerel.ads.exchange.inner.vast.parser.VastParser;
import com.tornerel.ads.exchange.inner.vast.model.VastAd;
import com.tornerel.ads.exchange.ms.MsResponse;
import com.tornerel.ads.exchange.helper.ContentTypeUtils;
import com.tornerel.ads.exchange.helper.ErrorCodeMapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one native ad from the exchange at a time and reports the result on the main thread
 * through NativeAdListener. The response is either OpenRTB native markup or a JSON payload that is
 * carried in the bid's nurl.
 */
public class ExchangeNativeAd {
    /**
     * Log tag used by this class and also by Data's click and tracker logging.
     */
    private final String tag = "ExchangeNativeAd";

    private Context context;
    /**
     * Read when each request is built; it is 0 unless setBidFloor was called first.
     */
    private float bidFloor;
    /**
     * True from load() until a success, a failure or a download result has been handled, so
     * overlapping requests are refused.
     */
    private boolean loading;
    /**
     * Set only by destroy(); it stops new loads and makes already posted listener callbacks do
     * nothing.
     */
    private boolean destroyed;
    /**
     * Bound to the main looper at construction, so the instance may be created on any thread.
     */
    private Handler mainHandler;
    private NativeAdListener listener;

    /**
     * The context is kept for the object's whole life and is used for requests, VAST parsing,
     * media views, install checks and click handling.
     */
    public ExchangeNativeAd(Context context) {
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Takes effect on the next request, because requestAd reads the field when it builds the
     * request.
     */
    public void setBidFloor(float bidFloor) {
        this.bidFloor = bidFloor;
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * A load that is already in flight, or a destroyed instance, turns this call into a no-op.
     * loading is cleared when a result has been reported.
     */
    public void load() {
        if (loading || destroyed) {
            return;
        }

        // Set before the request goes out, so a second load() during the network call returns
        // early.
        loading = true;
        requestAd();
    }


    /**
     * Builds the native request from the context, the ids returned by DspMob.getTagId() and
     * DspMob.getAdUnitId(), and the bid floor. It then sorts the response into markup in adm, a
     * json payload in nurl, or no fill.
     */
    private void requestAd() {
        AdRequestClient.post(
                RequestConfig.getUrl(),
                RequestConfig.getHeaders(),
                AdRequestFactory.createNativeRequest(context, DspMob.getTagId(), DspMob.getAdUnitId(), bidFloor),
                new AdRequestClient.AdRequestCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            // Only seat 0, bid 0 is used and any other bids are ignored; malformed
                            // JSON throws JSONException, which is caught below.
                            AdResponseItem item = AdResponseParser.parse(new JSONObject(response))
                                    .getSeatBid(0).getBid(0);
                            String markup = item.getAdm();
                            if (!TextUtils.isEmpty(markup)) {
                                // A null result covers both a missing "native" object and anything
                                // thrown while reading the markup.
                                Data data = parseNativeResponse(markup);
                                if (data != null) {
                                    // video ads are reported once their media file is cached
                                    if (data.vastTag == null) {
                                        notifyAdLoaded(data);
                                        loading = false;
                                    }
                                } else {
                                    notifyAdFailed(ExchangeAdError.noFill("No Fill"));
                                    loading = false;
                                }
                            } else {
                                // An empty adm means the ad comes through the nurl instead.
                                // Only the "json" content type is handled on this path, and any
                                // other type is reported as no fill.
                                String content = item.getNurl();
                                // The nurl is read as a content type plus a data part, and only
                                // the data of a json type is parsed.
                                String type = ContentTypeUtils.getType(content);
                                if ("json".equals(type)) {
                                    String data = ContentTypeUtils.getData(content);
                                    if (!TextUtils.isEmpty(data)) {
                                        Data msData = parseMsResponse(data);
                                        if (msData == null) {
                                            notifyAdFailed(ExchangeAdError.noFill("No Fill"));
                                            loading = false;
                                        } else if (TextUtils.isEmpty(msData.vastTag)) {
                                            notifyAdLoaded(msData);
                                            loading = false;
                                        }
                                    } else {
                                        notifyAdFailed(ExchangeAdError.noFill("No Fill"));
                                        loading = false;
                                    }
                                } else {
                                    notifyAdFailed(ExchangeAdError.noFill("No Fill"));
                                    loading = false;
                                }
                            }

                        } catch (JSONException e) {
                            // Unparsable responses are reported as no fill with a "Response Error"
                            // message instead of a mapped network code.
                            e.printStackTrace();
                            notifyAdFailed(ExchangeAdError.noFill("Response Error"));
                            loading = false;
                        }
                    }

                    @Override
                    public void onFail(int code) {
                        // Network failures carry an integer code, and ErrorCodeMapper turns it
                        // into the ExchangeAdError given to the listener.
                        loading = false;
                        notifyAdFailed(ErrorCodeMapper.toError(code));
                    }
                });
    }

    /**
     * Listener callbacks are posted to the main looper because the network and download callbacks
     * may arrive on other threads. The listener is read when the callback runs, not when it is
     * posted; a listener cleared, or an ad destroyed, since the post hears nothing.
     */
    private void notifyAdLoaded(final NativeAdData data) {
        // With no listener at posting time nothing is queued, so a listener set afterwards never
        // hears this result.
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null && !destroyed) {
                        listener.onAdLoaded(data);
                    }
                }
            });
        }
    }

    /**
     * Follows the same posting and run-time checks as notifyAdLoaded.
     */
    private void notifyAdFailed(final ExchangeAdError error) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null && !destroyed) {
                        listener.onAdFailedToLoad(error);
                    }
                }
            });
        }
    }

    /**
     * Reads the link url, the fallback and the click trackers, then the impression trackers, then
     * each asset. It returns the filled Data, or null when the "native" object is absent or when
     * anything thrown while reading is caught. For a video asset it also starts the media
     * download, so the returned Data can finish loading later.
     */
    private Data parseNativeResponse(String adm) {
        if (TextUtils.isEmpty(adm)) {
            return null;
        }

        try {
            JSONObject data = new JSONObject(adm);
            Logger.log(tag, "Native: " + adm);
            JSONObject jsonNative = data.optJSONObject("native");
            if (jsonNative != null) {
                final Data dspData = new Data();

                JSONObject link = jsonNative.optJSONObject("link");
                // optString returns an empty string for a missing key, so clickUrl and fallbackUrl
                // are empty rather than null when the link lacks them.
                dspData.clickUrl = link.optString("url");
                dspData.fallbackUrl = link.optString("fallback");
                Logger.log(tag, "ClickUrl: " + dspData.clickUrl);

                Logger.log(tag, "clicktrackers: ");
                JSONArray jsonClicktrackers = link.optJSONArray("clicktrackers");
                // Trackers are kept in response order; click trackers are fired at most once for
                // each Data, on its first click.
                if (jsonClicktrackers != null && jsonClicktrackers.length() > 0) {
                    int size = jsonClicktrackers.length();
                    for (int i = 0; i < size; i++) {
                        String clicktracker = jsonClicktrackers.optString(i);
                        dspData.addClickTracker(clicktracker);
                        Logger.log(tag, "click: " + clicktracker);
                    }
                }

                Logger.log(tag, "imptrackers: ");
                // Impression trackers sit on the native object itself, not on the link.
                JSONArray jsonImptrackers = jsonNative.optJSONArray("imptrackers");
                if (jsonImptrackers != null && jsonImptrackers.length() > 0) {
                    int size = jsonImptrackers.length();
                    for (int i = 0; i < size; i++) {
                        String impTracker = jsonImptrackers.optString(i);
                        dspData.addImpTracker(impTracker);
                        Logger.log(tag, "imp: " + impTracker);
                    }
                }

                JSONArray assets = jsonNative.optJSONArray("assets");
                if (assets != null && assets.length() > 0) {
                    int size = assets.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject jsonAsset = assets.optJSONObject(i);
                        if (jsonAsset != null) {
                            // optString on an object value returns its JSON text, so a non-empty
                            // result only shows that the key is present. Each asset fills one
                            // field, tested in the order title, img, video, data.
                            if (!TextUtils.isEmpty(jsonAsset.optString("title"))) {
                                JSONObject title = jsonAsset.optJSONObject("title");
                                dspData.title = title.optString("text");
                            } else if (!TextUtils.isEmpty(jsonAsset.optString("img"))) {
                                JSONObject img = jsonAsset.optJSONObject("img");
                                final int imgType = img.optInt("type");
                                // img type 1 fills iconUrl and type 3 fills imageUrl; other types
                                // are ignored, and a later asset of the same type overwrites an
                                // earlier one.
                                if (imgType == 1) {
                                    dspData.iconUrl = img.optString("url");
                                } else if (imgType == 3) {
                                    dspData.imageUrl = img.optString("url");
                                }
                            } else if (!TextUtils.isEmpty(jsonAsset.optString("video"))) {
                                JSONObject video = jsonAsset.optJSONObject("video");
                                // optString never returns null, so a video asset always leaves
                                // vastTag non-null, and requestAd therefore leaves reporting to
                                // the download callback.
                                dspData.vastTag = video.optString("vasttag");
                                final VastAd vastAd = VastParser.parse(context, dspData.vastTag);
                                // The download runs while parsing continues, so Data is returned
                                // before its media view exists; mediaView is set only when the
                                // download succeeds.
                                VastDownloader.download(context, vastAd.getMediaFileUrl(), new VastDownloader.VastDownloadListener() {
                                    @Override
                                    public void onComplete(boolean result) {
                                        if (result) {
                                            ExchangeMediaView mediaView = new ExchangeMediaView(context);
                                            mediaView.initVideoView(vastAd);
                                            dspData.mediaView = mediaView;

                                            notifyAdLoaded(dspData);
                                        } else {
                                            notifyAdFailed(ExchangeAdError.internalError("Video Download Failed"));
                                        }

                                        // Cleared for both outcomes so that load() can run again.
                                        loading = false;
                                    }
                                });

                                Logger.log(tag, "the vast string is " + dspData.vastTag);
                            } else if (!TextUtils.isEmpty(jsonAsset.optString("data"))) {
                                JSONObject dataObject = jsonAsset.optJSONObject("data");
                                final int dataType = dataObject.optInt("type");
                                // Data asset types fill fields as follows: 2 desc, 12
                                // callToAction, 3 rating, 6 price, 501 store, 502 advertiser;
                                // others are dropped. The text is kept as it comes, and the rating
                                // is parsed only in getRating.
                                if (dataType == 2) {
                                    dspData.desc = dataObject.optString("text");
                                } else if (dataType == 12) {
                                    dspData.callToAction = dataObject.optString("text");
                                } else if (dataType == 3) {
                                    dspData.rating = dataObject.optString("text");
                                } else if (dataType == 6) {
                                    dspData.price = dataObject.optString("text");
                                } else if (dataType == 501) {
                                    dspData.store = dataObject.optString("text");
                                } else if (dataType == 502) {
                                    dspData.advertiser = dataObject.optString("text");
                                }
                            }
                        }
                    }
                }

                // Returned even when there were no assets, giving an ad with only link and tracker
                // data.
                return dspData;
            }

        } catch (Exception | Error e) {
            // Catching Error as well as Exception turns any failure during reading into a null
            // result, which the caller reports as no fill.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds Data from the JSON payload in the nurl. It returns null when MsResponse.parse
     * yields null, and the caller then reports no fill.
     */
    private Data parseMsResponse(String data) {
        final Data dspData = new Data();
        final MsResponse msResponse = MsResponse.parse(data);

        if (msResponse != null) {
            dspData.msResponse = msResponse;
            dspData.adType = msResponse.getAdType();
            // adType 2 is the video case: a VastAd is built from the response and its media file
            // is downloaded before the ad is reported.
            if (dspData.adType == 2) {
                final VastAd vastAd = UrlUtil.toVastAd(msResponse);

                // The marker only has to be non-empty, so that requestAd waits for the download
                // callback instead of reporting now.
                dspData.vastTag = "ms_video";
                VastDownloader.download(context, vastAd.getMediaFileUrl(), new VastDownloader.VastDownloadListener() {
                    @Override
                    public void onComplete(boolean result) {
                        if (result) {
                            ExchangeMediaView mediaView = new ExchangeMediaView(context);
                            // Before initVideoView, the view is given the MsResponse and has its
                            // click tracking, click handling and bottom view turned off through
                            // these setters.
                            mediaView.setNeedReportClickTrack(false);
                            mediaView.setNeedHandleClick(false);
                            mediaView.setMSResponse(msResponse);
                            mediaView.setShowBottomView(false);
                            mediaView.initVideoView(vastAd);
                            dspData.mediaView = mediaView;

                            notifyAdLoaded(dspData);
                        } else {
                            notifyAdFailed(ExchangeAdError.internalError("Video Download Failed"));
                        }

                        loading = false;
                    }
                });

                Logger.log(tag, "the vast string is " + dspData.vastTag);
            }

            dspData.clickType = msResponse.getActionType();

            dspData.title = msResponse.getTitle();
            dspData.desc = msResponse.getDescription();
            dspData.callToAction = msResponse.getCallToAction();
            // With no call-to-action in the payload, a default label is picked by clickType: 0,
            // and 1 with the package installed, share one label; 1 without the package gets
            // another; any other value gets a third.
            if (TextUtils.isEmpty(dspData.callToAction)) {
                if (dspData.clickType == 0) {
                    dspData.callToAction = "打开";
                } else if (dspData.clickType == 1) {
                    if (AppInstallChecker.isInstalled(context, msResponse.getPackageName())) {
                        dspData.callToAction = "打开";
                    } else {
                        dspData.callToAction = "下载";
                    }
                } else {
                    dspData.callToAction = "查看详情";
                }
            }
            dspData.iconUrl = msResponse.getIconUrl();
            // Only the first image URL and the first click URL are used, null for an empty list.
            ArrayList<String> imageUrls = UrlUtil.parseUrls(msResponse.getImageUrls());
            dspData.imageUrl = imageUrls.isEmpty() ? null : imageUrls.get(0);

            ArrayList<String> clickUrls = UrlUtil.parseUrls(msResponse.getClickUrls());
            dspData.clickUrl = clickUrls.isEmpty() ? null : clickUrls.get(0);

            // The parsed lists replace the tracker fields outright rather than being added through
            // addClickTracker and addImpTracker.
            dspData.clickTrackers = UrlUtil.parseUrls(msResponse.getClickTrackers());

            dspData.impTrackers = UrlUtil.parseUrls(msResponse.getImpressionTrackers());
            return dspData;
        }
        return null;
    }

    /**
     * Blocks future load() calls; a request or download already in flight reports nothing.
     */
    public void destroy() {
        destroyed = true;
    }

    /**
     * Holds one loaded ad and serves it through NativeAdData. As an inner class it uses the outer
     * context and tag. msResponse is set only for nurl JSON ads, and it decides which click path
     * handleClick takes.
     */
    private class Data implements NativeAdData {
        private MsResponse msResponse;
        private String title;
        private String desc;
        private String callToAction;
        private String iconUrl;
        private String imageUrl;
        private View mediaView;
        private String vastTag;
        private String clickUrl;
        private String fallbackUrl;
        private String rating;
        private String price;
        private String store;
        private String advertiser;

        private ArrayList<String> clickTrackers;
        private ArrayList<String> impTrackers;

        /**
         * Created on the first registerViewForInteraction call; while it exists, later calls do
         * nothing.
         */
        private ImpressionTracker interactionTracker;
        /**
         * Makes click trackers fire once, while the click action itself runs on every click.
         */
        private boolean clickReported;

        /**
         * Copied from MsResponse; the value 2 chose the video path in parseMsResponse.
         */
        private int adType;
        /**
         * Copied from the MsResponse action type and used only to choose a default call-to-action.
         */
        private int clickType;

        /**
         * Creates the list lazily, so an ad without trackers keeps a null list and readers must
         * check for null.
         */
        private void addClickTracker(String clickTracker) {
            if (clickTrackers == null) {
                clickTrackers = new ArrayList<>();
            }

            clickTrackers.add(clickTracker);
        }

        private void addImpTracker(String impTracker) {
            if (impTrackers == null) {
                impTrackers = new ArrayList<>();
            }

            impTrackers.add(impTracker);
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getDesc() {
            return desc;
        }

        @Override
        public String getCallToAction() {
            return callToAction;
        }

        @Override
        public String getIconUrl() {
            return iconUrl;
        }

        @Override
        public String getImageUrl() {
            return imageUrl;
        }

        @Override
        public View getMeidaView() {
            return mediaView;
        }


        /**
         * A blank rating, or text that is not a number, gives 0.
         */
        @Override
        public double getRating() {
            // For example " 4.5 " gives 4.5 after trim, and "n/a" gives 0.
            if (!TextUtils.isEmpty(rating)) {
                try {
                    return Double.valueOf(rating.trim());
                } catch (NumberFormatException e) {
                    // not a number: no rating
                }
            }
            return 0;
        }

        @Override
        public String getPrice() {
            return price;
        }

        @Override
        public String getStore() {
            return store;
        }

        @Override
        public String getAdvertiser() {
            return advertiser;
        }

        /**
         * Only the first call wires views, so the ad cannot be moved to another view on the same
         * Data. Impressions are watched only when view is a ViewGroup, but clickable views are
         * registered for any view.
         */
        @Override
        public void registerViewForInteraction(View view, List<View> clickableViews, final InteractionListener interactionListener) {
            if (interactionTracker == null) {
                interactionTracker = new ImpressionTracker(context);
                if (view instanceof ViewGroup) {
                    interactionTracker.addImpressionListener((ViewGroup) view, new ImpressionListener() {
                        @Override
                        public void onImpression(boolean success) {
                            if (success) {
                                if (interactionListener != null) {
                                    interactionListener.onImpression();
                                }
                                // fireImpTrackers has no once-only flag, unlike the click
                                // trackers, so each successful impression callback fires them
                                // again.
                                fireImpTrackers();
                            }
                        }

                        @Override
                        public void onHide() {

                        }
                    });
                }

                interactionTracker.registerClickableViews(view, clickableViews, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (interactionListener != null) {
                            interactionListener.onClicked();
                        }
                        handleClick();
                    }
                });
            }

        }

        private void fireImpTrackers() {
            if (impTrackers == null || impTrackers.isEmpty()) return;

            for (String impTracker : impTrackers) {
                fireTracker(impTracker);
            }
        }

        /**
         * Nurl JSON ads hand the click to AdClickHandler. Markup ads open clickUrl with
         * ClickHandler and try fallbackUrl with a second handler only if that fails. Click
         * trackers fire after the click action is started, and only on the first click.
         */
        private void handleClick() {
            if (msResponse != null) {
                AdClickHandler.handleClick(context, msResponse);
            } else {
                // Built first so that the main handler's failure callback can use it.
                final ClickHandler clickHandler = new ClickHandler.Builder()
                        .withActions(ClickHandler.DEFAULT_ACTIONS)
                        .withListener(new ClickHandler.UrlHandlerListener() {
                            @Override
                            public void urlHandlingSucceeded(String url, ClickResult result) {
                                Logger.log(tag, "clickFallback urlHandlingSucceeded");
                            }

                            @Override
                            public void urlHandlingFailed(String url, ClickResult result) {
                                Logger.log(tag, "clickFallback urlHandlingFailed");
                            }
                        })
                        .build();

                new ClickHandler.Builder()
                        .withActions(ClickHandler.DEFAULT_ACTIONS)
                        .withListener(new ClickHandler.UrlHandlerListener() {
                            @Override
                            public void urlHandlingSucceeded(String url, ClickResult result) {
                                Logger.log(tag, "click urlHandlingSucceeded");
                            }

                            @Override
                            public void urlHandlingFailed(String url, ClickResult result) {
                                Logger.log(tag, "click urlHandlingFailed");
                                // fallbackUrl is an empty string when the markup had no fallback.
                                clickHandler.handleUrl(context, fallbackUrl);
                            }
                        })
                        .build()
                        .handleUrl(context, clickUrl);
            }

            if (!clickReported) {
                if (clickTrackers != null && !clickTrackers.isEmpty()) {
                    for (String trackUrl : clickTrackers) {
                        fireTracker(trackUrl);
                    }
                }

                clickReported = true;
            }
        }

        /**
         * Fire-and-forget: both extra arguments are null and no result is looked at here.
         */
        private void fireTracker(String trackerUrl) {
            Logger.log(tag, "native url is " + trackerUrl);
            AdRequestClient.send(trackerUrl, null, null);
        }
    }

    /**
     * Read-only view of a loaded ad passed to onAdLoaded. getMeidaView returns null unless a video
     * download succeeded, because mediaView is set only in the success callbacks.
     */
    public interface NativeAdData {
        String getTitle();

        String getDesc();

        String getCallToAction();

        String getIconUrl();

        String getImageUrl();

        View getMeidaView();

        double getRating();

        String getPrice();

        String getStore();

        String getAdvertiser();

        /**
         * Impression and click tracking happen only after this is called; see
         * Data.registerViewForInteraction.
         */
        void registerViewForInteraction(View clickView, List<View> clickableViews, InteractionListener interactionListener);
    }
}
