/*
 * Full-screen activity that shows an HTML ad. start and createIntent put the HTML body and
 * requested orientation into the intent. onCreate asks HtmlAdManager to build the ad from that
 * body and finishes at once if none comes back. Otherwise it centers the ad on a black frame with
 * a close button in the top-left corner, locks the orientation, and reports the ad as shown.
 * onDestroy reports it as closed and empties the frame.
 */
package com.tornerel.ads.exchange.inner.interstitial.html;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tornerel.ads.exchange.R;
import com.tornerel.ads.exchange.util.DensityUtils;
import com.tornerel.ads.exchange.inner.Orientation;
import com.tornerel.ads.exchange.inner.OrientationLocker;
import com.tornerel.ads.exchange.inner.view.ViewUtils;

import java.io.Serializable;

public class InterstitialActivity extends Activity {
    private FrameLayout rootLayout;
    private HtmlAd htmlView;
    private HtmlAd.HtmlAdListener adShownListener;

    public static void start(Context context, String htmlResponseBody,
                             Orientation requestedOrientation) {
        Intent intent = createIntent(context, htmlResponseBody,
            requestedOrientation);
        try {
            // The NEW_TASK flag from createIntent lets a non-Activity context start this; if no
            // matching activity is registered the failure is only logged.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d("MoPubActivity",
                "MoPubActivity not found - did you declare it in AndroidManifest.xml?");
        }
    }

    public static Intent createIntent(Context context,
                                      String htmlResponseBody,
                                      Orientation requestedOrientation) {
        Intent intent = new Intent(context, InterstitialActivity.class);
        // These keys must match the ones read back in initAd and onCreate.
        intent.putExtra("html-response-body", htmlResponseBody);
        intent.putExtra("com_mopub_orientation", requestedOrientation);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public void initAd() {
        Intent intent = getIntent();
        String html = intent.getStringExtra("html-response-body");
        htmlView = HtmlAdManager.getInstance().createAd(html);
        // With no ad, adShownListener stays null and onCreate finishes the activity.
        if (htmlView == null) {
            return;
        }
        htmlView.setFullScreen(true);
        adShownListener = htmlView.getAdShownListener();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initAd();

        if (htmlView == null) {
            finish();
            return;
        }

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);

        FrameLayout.LayoutParams adLp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        adLp.gravity = Gravity.CENTER;
        // A view can have only one parent, so the ad is detached from any earlier container before
        // it is added here.
        ViewUtils.removeFromParent(htmlView);
        rootLayout.addView(htmlView, adLp);

        ImageView closeBtn = new ImageView(this);
        closeBtn.setImageResource(R.drawable.ic_tornerel_ads_exchange_close);
        // Gives 4 dp of padding inside the close button's 30 dp square.
        int padding = DensityUtils.dpToPx(this, 4.0F);
        closeBtn.setPadding(padding, padding, padding, padding);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        FrameLayout.LayoutParams closeBtnLp = new FrameLayout.LayoutParams(
            DensityUtils.dpToPx(this, 30.0F), DensityUtils.dpToPx(this, 30.0F));
        closeBtnLp.gravity = Gravity.TOP | Gravity.LEFT;
        rootLayout.addView(closeBtn, closeBtnLp);

        setContentView(rootLayout);

        Serializable extra = getIntent().getSerializableExtra("com_mopub_orientation");
        // A missing extra or one of another type falls back to UNDEFINED.
        Orientation orientation = extra != null && extra instanceof Orientation ?
            (Orientation) extra : Orientation.UNDEFINED;
        OrientationLocker.lock(this, orientation);

        // Shown is reported only after the content is set and the orientation is locked.
        if (adShownListener != null) {
            adShownListener.onShown();
        }
    }

    @Override
    protected void onDestroy() {
        // Closed is reported on every destroy of a shown ad; after the early finish in onCreate
        // there is no listener.
        if (adShownListener != null) {
            adShownListener.onClosed();
        }
        if (rootLayout != null) {
            // Detaches the ad view from this activity's frame as the activity is destroyed.
            rootLayout.removeAllViews();
        }
        super.onDestroy();
    }
}
