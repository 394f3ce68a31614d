/*
 * Loads one native feed ad from an ad exchange and exposes it through the FeedAdData interface.
 * load() posts a native bid request and reads the first bid: its adm is parsed as a native JSON
 * object, or, when adm is empty, JSON data carried in nurl is parsed as an MsResponse. Either
 * parser fills a private Data object; when the ad carries video, the media file is downloaded
 * first and the listener only hears of the ad after the download finishes. Results and errors are
 * posted to a main-looper handler and dropped if the ad was destroyed meanwhile. The caller then
 * registers its views on the Data, so impressions and clicks fire the trackers and open the click
 * URL.
 */
package com.tornerel.ads.exchange;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.tornerel.ads.exchange.helper.ErrorCodeMapper;
import com.tornerel.ads.exchange.helper.ContentTypeUtils;
import com.tornerel.ads.exchange.inner.AdClickHandler;
import com.tornerel.ads.exchange.inner.ImpressionTracker;
import com.tornerel.ads.exchange.inner.click.ClickResult;
import com.tornerel.ads.exchange.inner.click.ClickHandler;
import com.tornerel.ads.exchange.inner.vast.TrackerFirer;
import com.tornerel.ads.exchange.inner.vast.util.UrlUtil;
import com.tornerel.ads.exchange.inner.vast.download.VastDownloader;
import com.tornerel.ads.exchange.inner.vast.model.VastAd;
import com.tornerel.ads.exchange.inner.vast.parser.VastParser;
import com.tornerel.ads.exchange.ms.MsResponse;
import com.tornerel.ads.exchange.net.AdRequestClient;
import com.tornerel.ads.exchange.rtb.request.AdRequestFactory;
import com.tornerel.ads.exchange.rtb.request.RequestConfig;
import com.tornerel.ads.exchange.rtb.response.AdResponseParser;
import com.tornerel.ads.exchange.rtb.response.bid.AdResponseItem;
import com.tornerel.ads.exchange.util.AppInstallChecker;
import com.tornerel.ads.exchange.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeFeedAd {
    private final String tag = "ExchangeFeedAd";

    /**
     * Main-looper handler through which every listener callback and the MS video view creation
     * run.
     */
    private Handler handler;

    private Context context;
    private float bidFloor;

    /**
     * Set from load() until a result or error is reported; for video ads it stays set until the
     * download callback runs.
     */
    private boolean loading;
    private boolean destroyed;
    private FeedAdListener listener;

    /**
     * The context is kept as given and used for requests, parsing, downloads, views and click
     * handling. The default bid floor is 0.5.
     */
    public ExchangeFeedAd(Context context) {
        this.context = context;
        bidFloor = 0.5f;
        handler = new Handler(Looper.getMainLooper());
    }

    public void setBidFloor(float bidFloor) {
        this.bidFloor = bidFloor;
    }

    public void setListener(FeedAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        // One load at a time; loading is cleared on every reported outcome.
        if (loading || destroyed) return;
        loading = true;

        requestAd();
    }

    /**
     * Posts the native request built from tag id, ad unit id and bid floor, then reads only the
     * first bid of the first seat bid.
     */
    private void requestAd() {
        String url = RequestConfig.getUrl();

        AdRequestClient.post(url, RequestConfig.getHeaders(),
                AdRequestFactory.createNativeRequest(context, DspMob.getTagId(),
                        DspMob.getAdUnitId(), bidFloor),
                new AdRequestClient.AdRequestCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);

                    AdResponseItem bid = AdResponseParser.parse(json).getSeatBid(0).getBid(0);
                    String adm = bid.getAdm();

                    if (!TextUtils.isEmpty(adm)) {
                        Data data = parseNativeResponse(adm);
                        if (data != null) {
                            // A video ad, with vastTag set, is reported later by the download
                            // callback started inside parseNativeResponse, which also clears
                            // loading; only non-video ads are reported here.
                            if (data.vastTag == null) {
                                notifyAdLoaded(data);
                                loading = false;
                            }
                        } else {
                            notifyAdFailed(ExchangeAdError.noFill("No Fill"));
                            loading = false;
                        }

                    } else {
                        // Empty adm: nurl must describe JSON content whose data parses as an
                        // MsResponse; any other type is reported as no fill.
                        String nurl = bid.getNurl();
                        String type = ContentTypeUtils.getType(nurl);
                        if ("json".equals(type)) {
                            String adsJson = ContentTypeUtils.getData(nurl);
                            if (!TextUtils.isEmpty(adsJson)) {
                                Data data = parseMsResponse(adsJson);
                                if (data == null) {
                                    notifyAdFailed(ExchangeAdError.noFill("No Fill"));
                                    loading = false;
                                } else if (TextUtils.isEmpty(data.vastTag)) {
                                    notifyAdLoaded(data);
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
                    e.printStackTrace();
                    // A response that is not valid JSON is reported as no fill, not as an internal
                    // error.
                    notifyAdFailed(ExchangeAdError.noFill("Response Error"));
                    loading = false;
                }
            }

            @Override
            public void onFail(int code) {
                loading = false;
                notifyAdFailed(ErrorCodeMapper.toError(code));
            }
        });
    }

    /**
     * Wraps the single Data in a one-element list on the main thread; the listener and destroyed
     * flag are checked again when the post runs.
     */
    private void notifyAdLoaded(final Data data) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ArrayList<FeedAdData> datas = new ArrayList<>();
                    datas.add(data);
                    // A listener cleared, or an ad destroyed, since the post hears nothing.
                    if (listener != null && !destroyed) {
                        listener.onAdLoaded(datas);
                    }
                }
            });
        }
    }

    /**
     * Same double check as notifyAdLoaded: a null listener at call time skips posting, and the
     * post delivers only if the ad is still live.
     */
    private void notifyAdFailed(final ExchangeAdError error) {
        if (listener != null) {
            handler.post(new Runnable() {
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
     * Expects adm to hold a native object with link, imptrackers and assets members. Returns null
     * when there is no native object or when anything throws, which the caller reports as no fill;
     * a missing link object therefore also yields null.
     */
    private Data parseNativeResponse(String adm) {
        try {
            if (!TextUtils.isEmpty(adm)) {
                JSONObject sourceJson = new JSONObject(adm);
                Logger.log(tag, "Native: " + adm);
                JSONObject nativeObject = sourceJson.optJSONObject("native");
                if (nativeObject != null) {
                    final Data data = new Data();
                    JSONObject link = nativeObject.optJSONObject("link");
                    data.clickUrl = link.optString("url");
                    data.fallbackUrl = link.optString("fallback");
                    Logger.log(tag, "ClickUrl: " + data.clickUrl);
                    Logger.log(tag, "clicktrackers: ");
                    JSONArray clicktrackers = link.optJSONArray("clicktrackers");
                    if (clicktrackers != null && clicktrackers.length() > 0) {
                        for (int i = 0, length = clicktrackers.length(); i < length; i++) {
                            String clicktracker = clicktrackers.optString(i);
                            data.addClickTracker(clicktracker);
                            Logger.log(tag, "click: " + clicktracker);
                        }
                    }

                    Logger.log(tag, "imptrackers: ");
                    JSONArray imptrackers = nativeObject.optJSONArray("imptrackers");
                    if (imptrackers != null && imptrackers.length() > 0) {
                        for (int i = 0, length = imptrackers.length(); i < length; i++) {
                            String imptracker = imptrackers.optString(i);
                            data.addImpressionTracker(imptracker);
                            Logger.log(tag, "imp: " + imptracker);
                        }
                    }

                    JSONArray assets = nativeObject.optJSONArray("assets");
                    if (assets != null && assets.length() > 0) {
                        for (int i = 0, length = assets.length(); i < length; i++) {
                            JSONObject asset = assets.optJSONObject(i);
                            if (asset != null) {
                                // An asset's kind is chosen by the first non-empty member among
                                // title, img, video and data, in that order, so an asset carrying
                                // several counts only as the first.
                                if (!TextUtils.isEmpty(asset.optString("title"))) {
                                    JSONObject titleObject = asset.optJSONObject("title");
                                    data.title = titleObject.optString("text");
                                } else if (!TextUtils.isEmpty(asset.optString("img"))) {
                                    JSONObject img = asset.optJSONObject("img");
                                    // img type 1 fills iconUrl and type 3 fills imageUrl; other
                                    // img types are ignored.
                                    int type = img.optInt("type");
                                    if (type == 1) {
                                        data.iconUrl = img.optString("url");
                                    } else if (type == 3) {
                                        data.imageUrl = img.optString("url");
                                    }
                                } else if (!TextUtils.isEmpty(asset.optString("video"))) {
                                    JSONObject videoJson = asset.optJSONObject("video");
                                    // The VAST tag is parsed at once and its media file
                                    // downloaded; this method returns the ad before the download
                                    // completes, and only the download callback reports the result
                                    // and clears loading.
                                    data.vastTag = videoJson.optString("vasttag");
                                    final VastAd vastAd = VastParser.parse(context, data.vastTag);
                                    VastDownloader.download(context, vastAd.getMediaFileUrl(), new VastDownloader.VastDownloadListener() {

                                        @Override
                                        public void onComplete(boolean success) {
                                            if (success) {

                                                // Here the media view is built directly in the
                                                // download callback rather than posted to the
                                                // handler as in the MS path.
                                                ExchangeMediaView mediaView = new ExchangeMediaView(context);
                                                mediaView.initVideoView(vastAd);
                                                data.mediaView = mediaView;
                                                notifyAdLoaded(data);

                                            } else {
                                                notifyAdFailed(ExchangeAdError.internalError("Video Download Failed"));
                                            }
                                            loading = false;
                                        }

                                    });
                                    Logger.log(tag, "the vast string is " + data.vastTag);
                                } else if (!TextUtils.isEmpty(asset.optString("data"))) {
                                    JSONObject dataObject = asset.optJSONObject("data");
                                    // The data type selects the field: 2 desc, 12 call to action,
                                    // 3 rating, 6 price, 501 store, 502 advertiser; other types
                                    // are dropped.
                                    int type = dataObject.optInt("type");
                                    if (type == 2) {
                                        data.desc = dataObject.optString("text");
                                    } else if (type == 12) {
                                        data.callToAction = dataObject.optString("text");
                                    } else if (type == 3) {
                                        data.rating = dataObject.optString("text");
                                    } else if (type == 6) {
                                        data.price = dataObject.optString("text");
                                    } else if (type == 501) {
                                        data.store = dataObject.optString("text");
                                    } else if (type == 502) {
                                        data.advertiser = dataObject.optString("text");
                                    }
                                }
                            }
                        }
                    }

                    // Returned even when no asset was recognised, so an ad with only a link still
                    // counts as loaded.
                    return data;
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null only when MsResponse.parse gives null. For adType 2 it starts the video
     * download and puts a marker value in vastTag so requestAd leaves reporting to the download
     * callback.
     */
    private Data parseMsResponse(String adsJson) {
        final Data data = new Data();
        final MsResponse msResponse = MsResponse.parse(adsJson);
        if (msResponse != null) {
            data.msResponse = msResponse;
            data.adType = msResponse.getAdType();
            if (data.adType == 2) {
                final VastAd vastAd = UrlUtil.toVastAd(msResponse);
                // Any non-empty value works; requestAd only checks that vastTag is non-empty.
                data.vastTag = "ms_video";
                VastDownloader.download(context, vastAd.getMediaFileUrl(), new VastDownloader.VastDownloadListener() {
                    @Override
                    public void onComplete(boolean success) {
                        if (success) {
                            // The media view is created on the main thread; loading is cleared
                            // right away in this callback, before the post runs.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ExchangeMediaView mediaView = new ExchangeMediaView(context);
                                    mediaView.setNeedReportClickTrack(false);
                                    mediaView.setNeedHandleClick(false);
                                    mediaView.setMSResponse(msResponse);
                                    mediaView.setShowBottomView(false);
                                    mediaView.initVideoView(vastAd);
                                    data.mediaView = mediaView;
                                    notifyAdLoaded(data);
                                }
                            });

                        } else {
                            notifyAdFailed(ExchangeAdError.internalError("Video Download Failed"));
                        }
                        loading = false;
                    }
                });

                Logger.log(tag, "the vast string is " + data.vastTag);
            }

            data.actionType = msResponse.getActionType();
            data.title = msResponse.getTitle();
            data.desc = msResponse.getDescription();
            data.callToAction = msResponse.getCallToAction();
            // When the response gives no call-to-action, a fixed label is chosen by actionType:
            // one label for 0; for 1 that same label if the app package is installed or a second
            // one if not; a third for any other value.
            if (TextUtils.isEmpty(data.callToAction)) {
                if (data.actionType == 0) {
                    data.callToAction = "打开";
                } else if (data.actionType == 1) {
                    // 安装按钮，显示打开还是下载
                    boolean isInstalled = AppInstallChecker.isInstalled(
                            context, msResponse.getPackageName());
                    if (isInstalled){
                        data.callToAction = "打开";
                    } else {
                        data.callToAction = "下载";
                    }
                } else {
                    data.callToAction = "查看详情";
                }
            }
            data.iconUrl = msResponse.getIconUrl();
            // Takes the first image and click URL; null when the list is empty.
            ArrayList<String> imageUrls = UrlUtil.parseUrls(msResponse.getImageUrls());
            data.imageUrl = imageUrls.isEmpty() ? null : imageUrls.get(0);

            ArrayList<String> clickUrls = UrlUtil.parseUrls(msResponse.getClickUrls());
            data.clickUrl = clickUrls.isEmpty() ? null : clickUrls.get(0);
            // Tracker lists are taken straight from the response lists, not appended to.
            data.clickTrackers = UrlUtil.parseUrls(msResponse.getClickTrackers());
            data.impressionTrackers = UrlUtil.parseUrls(msResponse.getImpressionTrackers());
            return data;
        }
        return null;
    }

    /**
     * Only sets the flag: load() is refused from then on and posted reports deliver nothing, while
     * requests and downloads already started still run to completion.
     */
    public void destroy() {
        destroyed = true;
    }

    /**
     * FeedAdData filled by either parser; it also holds the impression tracker and click state
     * created when the caller registers views.
     */
    private class Data implements FeedAdData {
        private String title;
        private String desc;
        private String callToAction;
        private String iconUrl;
        private String imageUrl;
        private String rating;
        private String price;
        private String store;
        private String advertiser;

        private String clickUrl;
        private String fallbackUrl;
        private ArrayList<String> clickTrackers;
        private ArrayList<String> impressionTrackers;

        private String vastTag;
        private View mediaView;
        private int adType;
        private ImpressionTracker impressionTracker;
        /**
         * Set after the first click so click trackers fire at most once per ad, while every click
         * still opens the URL.
         */
        private boolean clicksFired;
        private MsResponse msResponse;
        private int actionType;

        /**
         * Tracker lists are created on first add, so they stay null when the native response has
         * none.
         */
        private void addClickTracker(String clicktracker) {
            if (clickTrackers == null) {
                clickTrackers = new ArrayList<>();
            }
            clickTrackers.add(clicktracker);
        }

        private void addImpressionTracker(String imptracker) {
            if (impressionTrackers == null) {
                impressionTrackers = new ArrayList<>();
            }
            impressionTrackers.add(imptracker);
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
         * Parses the trimmed rating text as a double, e.g. " 4.5 " gives 4.5; empty or null text
         * gives 0.
         */
        @Override
        public double getRating() {
            double result = 0;
            if (!TextUtils.isEmpty(rating)) {
                try {
                    result = Double.valueOf(rating.trim());
                } catch (NumberFormatException e) {
                    // A rating text that is not a number gives 0.
                }
            }
            return result;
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
         * Only the first call has effect: impressionTracker is created once, so later calls with
         * other views are ignored. The impression listener is attached only when view is a
         * ViewGroup, while clickable views are registered in every case.
         */
        @Override
        public void registerViewForInteraction(View view,
                                               List<View> clickableViews,
                                               final InteractionListener interactionListener) {
            if (impressionTracker == null) {
                impressionTracker = new ImpressionTracker(context);

                if (view instanceof ViewGroup) {
                    impressionTracker.addImpressionListener((ViewGroup) view, new ImpressionListener() {
                        @Override
                        public void onImpression(boolean isImpressionVisible) {
                            // Each visible impression event notifies the interaction listener and
                            // fires the impression trackers; this code does not filter repeats.
                            if (isImpressionVisible) {
                                if (interactionListener != null) {
                                    interactionListener.onImpression();
                                }
                                fireImpressionTrackers();
                            }
                        }

                        @Override
                        public void onHide() {

                        }
                    });
                }


                impressionTracker.registerClickableViews(view, clickableViews,
                        new View.OnClickListener() {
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

        /**
         * Fires every impression tracker URL; a null or empty list is skipped.
         */
        private void fireImpressionTrackers() {
            if (impressionTrackers != null && !impressionTrackers.isEmpty()) {
                TrackerFirer.fire(null, impressionTrackers);
            }
        }

        /**
         * MS ads pass the whole response to AdClickHandler. Other ads open clickUrl through a
         * ClickHandler with the default actions; if that fails, a second handler tries
         * fallbackUrl, which is empty when the native link had no fallback.
         */
        private void handleClick() {
            if (msResponse != null) {
                AdClickHandler.handleClick(context, msResponse);
            } else {
                final ClickHandler clickFallback = new ClickHandler.Builder().withActions(ClickHandler.DEFAULT_ACTIONS).
                        withListener(new ClickHandler.UrlHandlerListener() {
                            @Override
                            public void urlHandlingSucceeded(String url, ClickResult urltype) {
                                Logger.log(tag, "clickFallback urlHandlingSucceeded");
                            }

                            @Override
                            public void urlHandlingFailed(String url, ClickResult lastFailedUrlType) {
                                Logger.log(tag, "clickFallback urlHandlingFailed");
                            }
                        }).build();

                ClickHandler command = new ClickHandler.Builder().withActions(ClickHandler.DEFAULT_ACTIONS).withListener(new ClickHandler.UrlHandlerListener() {
                    @Override
                    public void urlHandlingSucceeded(String url, ClickResult urltype) {
                        Logger.log(tag, "click urlHandlingSucceeded");
                    }

                    @Override
                    public void urlHandlingFailed(String url, ClickResult lastFailedUrlType) {
                        Logger.log(tag, "click urlHandlingFailed");
                        clickFallback.handleUrl(context, fallbackUrl);
                    }
                }).build();
                command.handleUrl(context, clickUrl);
            }
            // Click trackers fire only on the first click, whichever branch handled it.
            if (!clicksFired) {
                if (clickTrackers != null && !clickTrackers.isEmpty()) {
                    TrackerFirer.fire(null, clickTrackers);
                }
                clicksFired = true;

            }

        }
    }


    /**
     * Public view of a loaded feed ad passed to FeedAdListener.onAdLoaded. getMeidaView returns a
     * view only for video ads whose download succeeded, and null otherwise; getRating gives 0 when
     * no numeric rating was sent.
     */
    public interface FeedAdData {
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

        void registerViewForInteraction(View view,
                                        List<View> clickableViews,
                                        InteractionListener interactionListener);
    }
}
