/*
 * Loads a rewarded video from the exchange, caches its media file and plays it in VastActivity.
 * load() posts a request, and the content type in the first bid's nurl picks handleVastResponse
 * for VAST XML in adm or handleMsResponse for a JSON payload in the nurl. Both build a VastAd,
 * store it in VastCache under the raw payload string and call cacheVideo, whose result sets ready
 * and reports a load or a failure. show() registers a forwarding listener under the same key and
 * starts VastActivity, and the activity's events reach the app listener on the main looper.
 */
package com.tornerel.ads.exchange;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tornerel.ads.exchange.rtb.request.AdRequestFactory;
import com.tornerel.ads.exchange.rtb.request.RequestConfig;
import com.tornerel.ads.exchange.rtb.response.bid.AdResponseItem;
import com.tornerel.ads.exchange.rtb.response.AdResponseParser;
import com.tornerel.ads.exchange.util.Logger;
import com.tornerel.ads.exchange.inner.vast.VastActivity;
import com.tornerel.ads.exchange.inner.vast.VastCache;
import com.tornerel.ads.exchange.inner.vast.VastListenerRegistry;
import com.tornerel.ads.exchange.inner.vast.download.VastDownloader;
import com.tornerel.ads.exchange.inner.vast.util.UrlUtil;
import com.tornerel.ads.exchange.inner.vast.model.VastAd;
import com.tornerel.ads.exchange.inner.vast.model.VastWrapperLoader;
import com.tornerel.ads.exchange.ms.MsResponse;
import com.tornerel.ads.exchange.helper.ContentTypeUtils;
import com.tornerel.ads.exchange.helper.ErrorCodeMapper;
import com.tornerel.ads.exchange.net.AdRequestClient;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a rewarded video, either a VAST document or a JSON payload from the nurl, and
 * caches its media file. Once ready is true, show() starts VastActivity with it.
 */
public class ExchangeRewardedVideoAd {
    private final String tag = "ExchangeRewardedVideoAd";

    private Context context;
    private Handler mainHandler;

    private float bidFloor;

    private boolean loading;
    private ExchangeRewardedVideoAdListener listener;
    private boolean destroyed;
    /**
     * Set true only when the media download succeeds; it blocks further load() calls and is
     * required by show().
     */
    private boolean ready;

    /**
     * The raw VAST or JSON payload string, used both as the VastCache key and as the key for
     * listener registration and VastActivity in show().
     */
    private String vastKey;
    /**
     * Passed to VastActivity.start; it is set whenever a VastAd was built, even one without a
     * media URL.
     */
    private boolean vastReady;

    /**
     * True from show() until the internal listener hears onAdClosed, so repeated show() calls in
     * between do nothing.
     */
    private boolean showing;

    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Set by handleMsResponse, given to VastActivity in show(), and cleared when the ad closes.
     */
    private MsResponse msResponse;

    /**
     * Created on the first show() and reused afterwards; it forwards VastActivity events to the
     * app listener.
     */
    private ExchangeRewardedVideoAdListener internalListener;

    public ExchangeRewardedVideoAd(Context context) {
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void setBidFloor(float bidFloor) {
        this.bidFloor = bidFloor;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setListener(ExchangeRewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * ready is also checked, so a loaded but unshown ad is never replaced by a new request.
     */
    public void load() {
        if (loading || destroyed || ready) {
            return;
        }

        Logger.log(tag, "loadAd");
        loading = true;
        AdRequestClient.post(
                RequestConfig.getUrl(),
                RequestConfig.getHeaders(),
                AdRequestFactory.createRewardedVideoRequest(context, DspMob.getTagId(), DspMob.getAdUnitId(), bidFloor),
                new AdRequestClient.AdRequestCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            AdResponseItem item = AdResponseParser.parse(new JSONObject(response))
                                    .getSeatBid(0).getBid(0);

                            String content = item.getNurl();
                            String data = item.getAdm();
                            String type = ContentTypeUtils.getType(content);
                            // The content type in the nurl decides which payload is used. A
                            // "vast" type uses the adm as VAST XML, and a "json" type uses the
                            // data embedded in the nurl.
                            if ("vast".equals(type)) {
                                if (!TextUtils.isEmpty(data)) {
                                    handleVastResponse(data);
                                } else {
                                    notifyAdFailedToLoad(ExchangeAdError.noFill("No Fill"));
                                }
                            } else if ("json".equals(type)) {
                                String jsonData = ContentTypeUtils.getData(content);
                                if (!TextUtils.isEmpty(jsonData)) {
                                    handleMsResponse(jsonData);
                                } else {
                                    notifyAdFailedToLoad(ExchangeAdError.noFill("No Fill"));
                                }
                            } else {
                                notifyAdFailedToLoad(ExchangeAdError.noFill("No Fill"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Malformed response JSON is reported as no fill; notifyAdFailedToLoad
                            // clears loading.
                            notifyAdFailedToLoad(ExchangeAdError.noFill("No Fill"));
                        }
                    }

                    @Override
                    public void onFail(int code) {
                        // Network failures carry an integer code, and ErrorCodeMapper turns it
                        // into the error given to the listener.
                        loading = false;
                        notifyAdFailedToLoad(ErrorCodeMapper.toError(code));
                    }
                });
    }

    /**
     * Does nothing unless ready, so a call before the download finishes is ignored without any
     * callback.
     */
    public void show() {
        if (showing) {
            return;
        }

        if (ready) {
            showing = true;
            if (internalListener == null) {
                internalListener = new ExchangeRewardedVideoAdListener() {
                    @Override
                    public void onAdLoaded() {

                    }

                    @Override
                    public void onAdFailedToLoad(ExchangeAdError error) {

                    }

                    @Override
                    public void onAdShown() {
                        notifyAdShown();
                    }

                    @Override
                    public void onAdClicked() {
                        notifyAdClicked();
                    }

                    @Override
                    public void onAdClosed() {
                        // Clearing showing here is what lets show() run again.
                        showing = false;
                        notifyAdClosed();
                    }

                    @Override
                    public void onVideoStart() {
                        notifyVideoStart();
                    }

                    @Override
                    public void onVideoCompleted() {
                        notifyVideoCompleted();
                    }

                    @Override
                    public void onRewarded(RewardItem item) {
                        notifyRewarded(item);
                    }
                };
            }
            Logger.log(tag, "start VastActivity");
            // Registered before the activity starts, under the same key the activity receives.
            VastListenerRegistry.getInstance().register(vastKey,
                    internalListener);
            // Passed through a static method of VastActivity, and only for JSON-payload ads.
            if (msResponse != null) {
                VastActivity.setMsResponse(msResponse);
            }
            VastActivity.start(context, vastKey,
                    vastReady);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Each notify method checks the listener when posting and calls it later on the main looper.
     */
    private void notifyAdLoaded() {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdLoaded();
                }
            });
        }
    }

    private void notifyAdShown() {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdShown();
                }
            });
        }
    }

    private void notifyAdClicked() {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdClicked();
                }
            });
        }
    }

    private void notifyAdClosed() {
        // Cleared first, so a later VAST-markup load does not hand the old JSON payload to
        // VastActivity in show().
        msResponse = null;

        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdClosed();
                }
            });
        }
    }

    private void notifyAdFailedToLoad(final ExchangeAdError error) {
        // Every failed load ends here, so the next load may start.
        loading = false;
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailedToLoad(error);
                }
            });
        }
    }

    private void notifyVideoStart() {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVideoStart();
                }
            });
        }
    }

    private void notifyVideoCompleted() {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVideoCompleted();
                }
            });
        }
    }

    private void notifyRewarded(final RewardItem item) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRewarded(item);
                }
            });
        }
    }

    /**
     * The ad becomes ready only after this download finishes; loading is cleared in both outcomes.
     */
    private void cacheVideo(String mediaUrl) {
        Logger.log(tag, "cache Video: " + mediaUrl);
        VastDownloader.download(context, mediaUrl, new VastDownloader.VastDownloadListener() {
            @Override
            public void onComplete(boolean result) {
                if (result) {
                    Logger.log(tag, "cache Video success");
                    ready = true;
                    notifyAdLoaded();
                } else {
                    Logger.log(tag, "cache Video fail");
                    ready = false;
                    notifyAdFailedToLoad(ExchangeAdError.internalError("Video Download Failed"));
                }

                loading = false;
            }
        });
    }

    /**
     * The key is recorded even when there is no media URL, but then no download starts. Only the
     * failure callback runs in that case.
     */
    private void handleMsResponse(String jsonData) {
        msResponse = MsResponse.parse(jsonData);
        final VastAd vastAd = UrlUtil.toVastAd(msResponse);
        if (vastAd != null) {
            if (!TextUtils.isEmpty(vastAd.getMediaFileUrl())) {
                // Keyed by the whole JSON string, the same value stored in vastKey below.
                VastCache.getInstance().put(jsonData, vastAd);
                cacheVideo(vastAd.getMediaFileUrl());
            }
            vastReady = true;
            vastKey = jsonData;
        }

        if (vastAd == null) {
            notifyAdFailedToLoad(ExchangeAdError.internalError("VAST is Null"));
        } else if (TextUtils.isEmpty(vastAd.getMediaFileUrl())) {
            notifyAdFailedToLoad(ExchangeAdError.internalError("VAST Media File is not video"));
        }
    }

    private void handleVastResponse(String vastData) {
        // A payload that is already cached reuses its VastAd and skips the wrapper load.
        VastAd vastAd = VastCache.getInstance().get(vastData);

        if (vastAd == null) {
            // Picks the media file nearest a square (aspect ratio 1.0), ties by width nearest 200.
            // The empty list is passed as the starting accumulator for the wrapper chain.
            VastWrapperLoader vastWrapperLoader =
                    new VastWrapperLoader(vastData,
                            1.0,
                            200,
                            context);
            // A null result from the loader is reported below as "VAST is Null".
            vastAd = vastWrapperLoader.load(vastData, new ArrayList<>());
        }

        if (vastAd != null) {
            if (!TextUtils.isEmpty(vastAd.getMediaFileUrl())) {
                VastCache.getInstance().put(vastData, vastAd);
                cacheVideo(vastAd.getMediaFileUrl());
            }
            vastReady = true;
            vastKey = vastData;
        }

        if (vastAd == null) {
            notifyAdFailedToLoad(ExchangeAdError.internalError("VAST is Null"));
        } else if (TextUtils.isEmpty(vastAd.getMediaFileUrl())) {
            notifyAdFailedToLoad(ExchangeAdError.internalError("VAST Media File is not video"));
        }
    }

    /**
     * Only blocks load(); a running show or a pending download still reports to the listener.
     */
    public void destroy() {
        destroyed = true;
    }

    /**
     * Immutable reward value passed to onRewarded.
     */
    public static class RewardItem {
        private String type;
        private int amount;

        public RewardItem(String type, int amount) {
            this.type = type;
            this.amount = amount;
        }

        public String getType() {
            return type;
        }

        public int getAmount() {
            return amount;
        }

        @Override
        public String toString() {
            return "RewardItem type is " + type + ", amount is " + amount;
        }
    }
}
