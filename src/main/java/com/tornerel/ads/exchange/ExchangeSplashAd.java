/*
 * Loads a full-screen splash ad from an ad exchange and builds the view that shows it. load()
 * posts a bid request with the current bid floor and reads only the first bid of the first seat.
 * Only JSON payloads are accepted; the parsed response is kept on the instance, and its media is
 * prepared before onAdLoaded fires: a bitmap for type 1, a downloaded video for type 2. getAdView
 * then fills the shared SplashView from that stored response. The view runs a five-second
 * countdown, shows the media, and reports shown, click and close events through an inner listener.
 * That listener forwards each event to the caller's listener and fires the impression and click
 * trackers.
 */
package com.tornerel.ads.exchange;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornerel.ads.exchange.helper.ContentTypeUtils;
import com.tornerel.ads.exchange.helper.ErrorCodeMapper;
import com.tornerel.ads.exchange.net.AdRequestClient;
import com.tornerel.ads.exchange.rtb.request.AdRequestFactory;
import com.tornerel.ads.exchange.rtb.request.RequestConfig;
import com.tornerel.ads.exchange.rtb.response.AdResponseParser;
import com.tornerel.ads.exchange.rtb.response.bid.AdResponseItem;
import com.tornerel.ads.exchange.util.Logger;
import com.tornerel.ads.exchange.inner.AdClickHandler;
import com.tornerel.ads.exchange.inner.vast.TrackerFirer;
import com.tornerel.ads.exchange.inner.vast.download.VastDownloader;
import com.tornerel.ads.exchange.inner.vast.util.UrlUtil;
import com.tornerel.ads.exchange.inner.vast.model.VastAd;
import com.tornerel.ads.exchange.ms.MsImageLoader;
import com.tornerel.ads.exchange.ms.MsResponse;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ExchangeSplashAd {
    private final String tag = "ExchangeSplashAd";
    private Context context;
    /**
     * Sent as the request's floor on every load; the constructor sets it to 0.5 until setBidFloor
     * changes it.
     */
    private float bidFloor;

    /**
     * Cleared when the HTTP callback returns, which is before an image or video download started
     * from that callback completes.
     */
    private boolean loading;
    private ExchangeAdListener listener;
    private SplashView splashView;

    /**
     * Replaced by each successful JSON parse; getAdView returns null while it is still null.
     */
    private MsResponse adResponse;
    private Bitmap imageBitmap;
    private VastAd vastAd;
    /**
     * Shared by both click paths (the inner listener and getAdView's click handler), so click
     * trackers fire at most once per instance.
     */
    private boolean clickReported;



    public ExchangeSplashAd(Context context) {

        this.context = context;
        bidFloor = 0.5f;

        // Created up front so the image loader thread can hand it the bitmap before getAdView is
        // ever called.
        splashView = new SplashView(context);
        // Relays view events outward; every forward checks listener for null because setListener
        // may never have been called.
        splashView.registerListener(new ExchangeAdListener() {
            @Override
            public void onAdLoaded() {
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void onAdShown() {
                if (listener != null) {
                    listener.onAdShown();
                }
                // Impression trackers fire only when a parsed response exists.
                if (adResponse != null) {
                    TrackerFirer.fire(null, UrlUtil.parseUrls(
                        adResponse.getImpressionTrackers()
                    ));
                }
            }

            @Override
            public void onAdClicked() {
                if (listener != null) {
                    listener.onAdClicked();
                }
                // Raised from the video player's click callback inside SplashView, so adResponse
                // is the one the view was built from.
                AdClickHandler.handleClick(context, adResponse);
                if (!clickReported) {
                    TrackerFirer.fire(null, UrlUtil.parseUrls(
                        adResponse.getClickTrackers()));
                    clickReported = true;
                }
            }

            @Override
            public void onAdClosed() {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }

            @Override
            public void onAdFailedToLoad(ExchangeAdError error) {
                if (listener != null) {
                    listener.onAdFailedToLoad(error);
                }
            }
        });

    }

    /**
     * 设置bid底价
     */
    public void setBidFloor(float bidFloor) {
        this.bidFloor = bidFloor;
    }

    /**
     * 设置广告回调
     */
    public void setListener(ExchangeAdListener listener) {
        this.listener = listener;
    }

    /**
     * 调用接口请求广告
     */
    public void load() {
        // A repeated call while a request is pending returns without any callback.
        if (loading) {
            return;
        }
        loading = true;
        requestWithPost();
    }

    public void requestWithPost() {
        // The body is built from the context, the DspMob tag and ad unit ids, and bidFloor as it
        // is at this moment.
        AdRequestClient.post(
            RequestConfig.getUrl(),
            RequestConfig.getHeaders(),
            AdRequestFactory.create(context, DspMob.getTagId(), DspMob.getAdUnitId(), bidFloor),
            new AdRequestClient.AdRequestCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        // Only the first bid of the first seat is used; a failed validate() or any
                        // parse exception ends in the catch below.
                        AdResponseItem adResponseItem = AdResponseParser.parse(responseJson).getSeatBid(0).getBid(0);
                        adResponseItem.validate();
                        // The type is taken from the bid's nurl; html and vast both end as the
                        // mapped 204 error, and only json goes on to load media.
                        String contentType = ContentTypeUtils.getType(adResponseItem.getNurl());

                        if ("html".equals(contentType)) {
                            listener.onAdFailedToLoad(
                                ErrorCodeMapper.toError(
                                    204));

                        } else if ("vast".equals(contentType)) {

                            listener.onAdFailedToLoad(
                                ErrorCodeMapper.toError(
                                    204));

                        } else if ("json".equals(contentType)) {
                            // An empty payload is reported as the same 204 error as an unsupported
                            // type.
                            String jsonStr = ContentTypeUtils.getData(
                                adResponseItem.getNurl());
                            if (!TextUtils.isEmpty(jsonStr)) {
                                adResponse = MsResponse.parse(jsonStr);
                                // If parse returns null, no listener callback is made for this
                                // load.
                                if (adResponse != null) {
                                    //缓存图片或 Vast 广告
                                    if (adResponse.getAdType() == 1) {
                                        // The listener is called from this worker thread, not the
                                        // main thread, whether the image loads or fails.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Only the first image URL is fetched; the same
                                                // first entry is what initWithResponse later looks
                                                // up.
                                                List<String> imageUrls = UrlUtil.parseUrls(
                                                    ExchangeSplashAd.this.adResponse.getImageUrls());
                                                // No image URL fails like an image that can't be loaded.
                                                imageBitmap = imageUrls.isEmpty() ? null : MsImageLoader.loadBitmap(
                                                    imageUrls.get(0)
                                                );
                                                if (imageBitmap != null) {
                                                    // The bitmap is handed to the view before the listener
                                                    // hears onAdLoaded.
                                                    splashView.setMeidaViewBitmap(imageBitmap);
                                                    listener.onAdLoaded();
                                                } else {
                                                    listener.onAdFailedToLoad(ExchangeAdError.networkError("DOWNLOAD IMAGE FILL"));
                                                }
                                            }
                                        }).start();

                                    } else if (adResponse.getAdType() == 2) {

                                        // Type 2 means VAST video. The video file is downloaded
                                        // ahead of time, and onAdLoaded waits for that download to
                                        // finish.
                                        vastAd = UrlUtil.toVastAd(adResponse);

                                        // Here the listener is null-checked before each callback,
                                        // unlike the image branch.
                                        VastDownloader.download(context, vastAd.getMediaFileUrl(), new VastDownloader.VastDownloadListener() {
                                            @Override
                                            public void onComplete(boolean isSuccess) {

                                                if (isSuccess) {

                                                    if (listener != null) {
                                                        listener.onAdLoaded();
                                                    }

                                                } else {
                                                    if (listener != null) {
                                                        listener.onAdFailedToLoad(ExchangeAdError.internalError("DOWNLOAD FILL"));
                                                    }
                                                }

                                            }
                                        });
                                    } else {
                                        // Any ad type other than 1 or 2 is reported as the 204
                                        // error.
                                        listener.onAdFailedToLoad(
                                            ErrorCodeMapper.toError(
                                                204));
                                    }
                                }
                            } else {
                                listener.onAdFailedToLoad(
                                    ErrorCodeMapper.toError(
                                        204));
                            }
                        }
                    } catch (Exception | Error e) {
                        // Catching Error as well as Exception means failures such as a failed
                        // bitmap allocation also become this parse error.
                        e.printStackTrace();
                        listener.onAdFailedToLoad(ExchangeAdError.internalError("Parse Http Result Exception"));
                    }
                    // Reached on every onSuccess path, including the caught-error path, so a later
                    // load() is accepted.
                    loading = false;
                }

                @Override
                public void onFail(int error) {
                    // Cleared before the listener runs so that a listener retrying from
                    // onAdFailedToLoad is not ignored by load().
                    loading = false;
                    listener.onAdFailedToLoad(
                        ErrorCodeMapper.toError(error));
                }
            });

    }

    /**
     * Returns the same SplashView on every call; each call re-runs initWithResponse with the
     * stored response.
     */
    public View getAdView() {
        Logger.log(tag, "get view ....");
        if (adResponse != null) {
            splashView.initWithResponse(adResponse);
            // The whole view is clickable; this does the same work as the inner listener's
            // onAdClicked, sharing the clickReported flag.
            splashView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAdClicked();
                    }

                    //点击广告
                    AdClickHandler.handleClick(context, adResponse);
                    if (!clickReported) {
                        TrackerFirer.fire(null, UrlUtil.parseUrls(
                            adResponse.getClickTrackers()));
                        clickReported = true;
                    }
                }
            });
            return splashView;
        }
        return null;

    }


    /**
     * Inflates the splash layout, shows the ad media inside imageContent, and owns a Timer that
     * ends the splash after five seconds.
     */
    static public class SplashView extends FrameLayout {

        private LinearLayout imageContent;
        private TextView timeView;
        private LinearLayout skipView;
        private FrameLayout rootLayout;

        private Handler handler;
        /**
         * Set only when constructed with an Activity context; the countdown and skip button finish
         * it only in that case.
         */
        private Activity activity;
        private Bitmap mediaBitmap;
        private ExchangeAdListener listener;

        private Timer timer;
        private TimerTask timerTask;


        public SplashView(Context context) {
            super(context);

            if (context instanceof Activity) {
                activity = (Activity) context;
            }

            // Posts to the main looper, so the video view is built and added on the UI thread.
            this.handler = new Handler(Looper.getMainLooper());

            initViews(context);
        }

        private void initViews(Context context) {

            LayoutInflater.from(
                context
            ).inflate(R.layout.layout_tornerel_ads_exchange_splash, this);

            rootLayout = findViewById(R.id.splash_layout_root);
            imageContent = findViewById(R.id.splash_image_content);
            timeView = findViewById(R.id.splash_time_view);
            skipView = findViewById(R.id.splash_skip);
        }

        public void registerListener(ExchangeAdListener listener) {
            this.listener = listener;
        }

        /**
         * Must be called before initWithResponse for type 1 ads, or the image view is given a null
         * bitmap.
         */
        public void setMeidaViewBitmap(Bitmap bitmap) {
            this.mediaBitmap = bitmap;
        }

        public void initWithResponse(final MsResponse response) {

            if (response != null) {
                // A view asked for again restarts the countdown.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                long startTime = System.currentTimeMillis();
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the Timer's own thread, so the text update and close
                        // are posted to the UI thread.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // The cast binds before the division, so this is whole elapsed
                                // seconds: at 2300 ms, 2300 / 1000 = 2 and 5 - 2 = 3, shown as
                                // "3s"; once 5000 ms have passed the result is 0 or less and the
                                // splash closes.
                                int secondsLeft = 5 - (int) (System.currentTimeMillis() - startTime) / 1000;
                                if (secondsLeft > 0) {
                                    timeView.setText(secondsLeft + "s");
                                } else {
                                    // Closes once: the countdown stops here.
                                    timer.cancel();
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                    if (listener != null) {
                                        listener.onAdClosed();
                                    }
                                }

                            }
                        });

                    }
                };
                // First tick at once, then one every second. The timer runs until
                // the countdown ends or onDetachedFromWindow cancels it.
                timer.schedule(timerTask, 0, 1000);
                // Type 1 uses the first parsed image URL, other types the video URL; an empty URL
                // skips the media and onAdShown, but the countdown keeps running.
                String mediaUrl = response.getAdType() != 1 ? response.getVideoUrl() : UrlUtil.parseUrls(
                    response.getImageUrls()).get(0);

                if (!TextUtils.isEmpty(mediaUrl)) {
                    if (response.getAdType() == 1) {
                        ImageView imageView = new ImageView(getContext());
                        imageView.setImageBitmap(mediaBitmap);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                        );
                        imageContent.addView(imageView,layoutParams);
                        // Through the outer listener this fires the impression trackers.
                        listener.onAdShown();
                    } else {
                        VastAd vastAd = UrlUtil.toVastAd(response);
                        // The video view is added in a later main-thread pass, so onAdShown for
                        // video comes after this method returns.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ExchangeMediaView exchangeMediaView =
                                    new ExchangeMediaView(getContext());
                                // The player's own click handling and click tracking are off; its
                                // clicks reach the outer listener, which does both.
                                exchangeMediaView.setNeedReportClickTrack(false);
                                exchangeMediaView.setNeedHandleClick(false);
                                exchangeMediaView.setShowReplay(false);
                                exchangeMediaView.setMSResponse(response);
                                exchangeMediaView.setShowBottomView(true);
                                exchangeMediaView.registerAdListener(new ExchangeRewardedVideoAdListener() {
                                    @Override
                                    public void onAdLoaded() {

                                    }

                                    @Override
                                    public void onAdFailedToLoad(ExchangeAdError error) {

                                    }

                                    @Override
                                    public void onAdShown() {

                                    }

                                    @Override
                                    public void onVideoStart() {

                                    }

                                    @Override
                                    public void onVideoCompleted() {

                                    }

                                    @Override
                                    public void onRewarded(ExchangeRewardedVideoAd.RewardItem rewardItem) {

                                    }

                                    @Override
                                    public void onAdClicked() {
                                        listener.onAdClicked();
                                    }

                                    @Override
                                    public void onAdClosed() {

                                    }
                                });
                                exchangeMediaView.initVideoView(vastAd);

                                LinearLayout.LayoutParams params =
                                    new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.FILL_PARENT,
                                        LinearLayout.LayoutParams.FILL_PARENT);
                                imageContent.addView(exchangeMediaView, params);
                                if (listener != null) {
                                    listener.onAdShown();
                                }

                            }
                        });


                    }
                }
            }


            // With no Activity context, tapping skip does nothing; otherwise onAdClosed is
            // reported before the activity finishes.
            skipView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity != null) {
                        listener.onAdClosed();
                        activity.finish();

                    }
                }
            });
        }


        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();

            // Stops the countdown once the view leaves the window, so it cannot finish the
            // activity or report a close afterwards.
            if (timerTask != null) {
                timerTask.cancel();
            }

            if (timer != null) {
                timer.cancel();
            }
        }
    }

}
