package com.tornerel.ads.exchange.inner.vast;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tornerel.ads.exchange.ExchangeAdError;
import com.tornerel.ads.exchange.ExchangeMediaView;
import com.tornerel.ads.exchange.ExchangeRewardedVideoAd;
import com.tornerel.ads.exchange.ExchangeRewardedVideoAdListener;
import com.tornerel.ads.exchange.R;
import com.tornerel.ads.exchange.inner.vast.model.VastAd;
import com.tornerel.ads.exchange.ms.MsResponse;
import com.tornerel.ads.exchange.util.DensityUtils;

/**
 * Plays a rewarded video full screen. The ad and its listener are looked up by the key; the close
 * button, and back, work only once the video has completed and the reward is given.
 */
public class VastActivity extends Activity {
    /**
     * Shared by all instances; set before start and cleared in onDestroy, so it applies only to
     * the next activity shown.
     */
    private static MsResponse msResponse;

    private ExchangeRewardedVideoAdListener listener;
    private ImageView closeButton;

    public static void setMsResponse(MsResponse response) {
        msResponse = response;
    }

    public static void start(Context context, String key, boolean vastReady) {
        Intent intent = new Intent(context, VastActivity.class);
        intent.putExtra("vast_key", key);
        intent.putExtra("vast_ready", vastReady);
        // Needed when the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d("VastActivity", "VastActivity not found - did you declare it in AndroidManifest.xml?");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String key = getIntent().getStringExtra("vast_key");
        VastAd vastAd = VastCache.getInstance().get(key);
        listener = VastListenerRegistry.getInstance().get(key);
        // Without the ready flag, a cached ad or a listener under the key it finishes at once;
        // closeButton stays null, so onDestroy reports no close.
        if (!getIntent().getBooleanExtra("vast_ready", false) || vastAd == null || listener == null) {
            finish();
            return;
        }

        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);

        ExchangeMediaView mediaView = new ExchangeMediaView(this);
        mediaView.setShowReplay(false);
        if (msResponse != null) {
            mediaView.setMSResponse(msResponse);
            mediaView.setShowBottomView(true);
        }
        mediaView.registerAdListener(new ExchangeRewardedVideoAdListener() {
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
            public void onAdClicked() {
                listener.onAdClicked();
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onVideoStart() {
                listener.onVideoStart();
            }

            @Override
            public void onVideoCompleted() {
                listener.onVideoCompleted();
                // The reward is given right at completion, always as one item of type "video".
                listener.onRewarded(new ExchangeRewardedVideoAd.RewardItem("video", 1));
                // Close, and back, become possible only now.
                closeButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRewarded(ExchangeRewardedVideoAd.RewardItem item) {
            }
        });
        // The media view is added first, so the close button added later is drawn above it.
        mediaView.initVideoView(vastAd);
        rootLayout.addView(mediaView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        closeButton = new ImageView(this);
        closeButton.setImageResource(R.drawable.ic_tornerel_ads_exchange_close);
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(
                DensityUtils.dpToPx(this, 30.0F), DensityUtils.dpToPx(this, 30.0F));
        closeLp.gravity = Gravity.TOP | Gravity.RIGHT;
        rootLayout.addView(closeButton, closeLp);

        setContentView(rootLayout);
        // Reported as soon as the layout is set, before playback starts.
        listener.onAdShown();
    }

    @Override
    public void onBackPressed() {
        // A null button means onCreate finished early, so back is let through.
        if (closeButton == null || closeButton.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Only an activity that got past the checks in onCreate reports a close.
        if (listener != null && closeButton != null) {
            listener.onAdClosed();
        }
        // Keeps this response's bottom view from showing on a later video.
        msResponse = null;
        super.onDestroy();
    }
}
