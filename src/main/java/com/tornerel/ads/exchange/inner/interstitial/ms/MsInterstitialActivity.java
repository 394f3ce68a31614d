/*
 * Shows a full-screen interstitial for a creative string passed in the launching intent and parsed
 * into an MsResponse. An image ad (type 1) loads its bitmap on a background thread and adds an
 * info bar below it. A video ad (type 2) embeds an ExchangeMediaView and hides the close button
 * behind a five-second countdown that then offers a skip. Any other type finishes at once. A
 * listener set statically before launch receives shown, clicked and closed events, and the
 * matching impression, click and close trackers fire only while that listener is set.
 */
package com.tornerel.ads.exchange.inner.interstitial.ms;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornerel.ads.exchange.ExchangeAdError;
import com.tornerel.ads.exchange.ExchangeAdListener;
import com.tornerel.ads.exchange.ExchangeMediaView;
import com.tornerel.ads.exchange.ExchangeRewardedVideoAd;
import com.tornerel.ads.exchange.ExchangeRewardedVideoAdListener;
import com.tornerel.ads.exchange.R;
import com.tornerel.ads.exchange.view.AdInfoView;
import com.tornerel.ads.exchange.inner.AdClickHandler;
import com.tornerel.ads.exchange.inner.vast.RoundProgressBar;
import com.tornerel.ads.exchange.inner.vast.TrackerFirer;
import com.tornerel.ads.exchange.inner.vast.VastCache;
import com.tornerel.ads.exchange.inner.vast.util.UrlUtil;
import com.tornerel.ads.exchange.ms.MsImageLoader;
import com.tornerel.ads.exchange.ms.MsResponse;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MsInterstitialActivity extends Activity {

	/**
	 * Static, so one listener is shared by every instance and should be set before start2; nothing
	 * in this class clears it, so a later launch reuses it.
	 */
	private static ExchangeAdListener adListener;
	public static void setAdListener(ExchangeAdListener adListener) {
		MsInterstitialActivity.adListener = adListener;
	}

	/**
	 * If the activity is not declared in the manifest, the failure is only logged and no listener
	 * callback fires.
	 */
	public static void start2(Context context, String creativeBody)
	{
		Intent intent = createIntent(context, creativeBody);
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Log.d("MoPubActivity", "MoPubActivity not found - did you declare it in AndroidManifest.xml?");
		}
	}

	/**
	 * The creative body travels as an extra so onCreate can parse it; NEW_TASK lets a non-Activity
	 * context, such as an application context, start it.
	 */
	public static Intent createIntent(Context context, String creativeBody)
	{
		Intent intent = new Intent(context, MsInterstitialActivity.class);
		intent.putExtra("creative_body",creativeBody);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	private MsResponse response;
	private ImageView closeButton;
	private FrameLayout rootLayout;
	private LinearLayout imageContent;
	private LinearLayout bottomView;
	private RoundProgressBar progressBar;
	private TextView timeText;
	private TextView skipText;
	private boolean clickTracked;
	private String creativeBody;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Order matters: the layout must exist before initViews looks up views, and response must
		// be parsed before initViews and setupAd read it.
		setContentView(R.layout.activity_tornerel_ads_exchange_ms_interstitial);
		loadResponse();
		initViews();
		setupAd();
	}

	private void loadResponse() {
		creativeBody = getIntent().getStringExtra("creative_body");
		response = MsResponse.parse(creativeBody);
	}

	/**
	 * The ring's max of 5 matches the five whole seconds the video countdown measures.
	 */
	public void initViews() {
		rootLayout = findViewById(R.id.ms_layout_root);
		imageContent = findViewById(R.id.ms_image_content);
		bottomView = findViewById(R.id.ms_interstitial_bottom_view);
		closeButton = findViewById(R.id.ms_imageview_close);
		progressBar = findViewById(R.id.ms_roundProgressBar);
		progressBar.setRoundWidth(6.0F);
		progressBar.setCircleColor(0xE6FFFFFF);
		progressBar.setCircleProgressColor(0xE6FFFFFF);
		progressBar.setStyle(0);
		progressBar.setTextIsDisplayable(false);
		progressBar.setMax(5);
		timeText = findViewById(R.id.ms_textView_time);
		skipText = findViewById(R.id.ms_textView_skip);

		// Shown is reported here, before the ad type is checked, so an unknown type still reports
		// shown and then closed once onDestroy runs.
		if (adListener != null) {
			adListener.onAdShown();
			TrackerFirer.fire(this, UrlUtil.parseUrls(response.getImpressionTrackers()));
		}

		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adListener != null) {
					adListener.onAdClicked();

					// clickTracked makes click trackers fire once per activity, while onAdClicked
					// and the click handler run on every tap.
					if (!clickTracked) {
						TrackerFirer.fire(MsInterstitialActivity.this, UrlUtil.parseUrls(response.getClickTrackers()));
						clickTracked = true;
					}

					AdClickHandler.handleClick(MsInterstitialActivity.this, response);
				}
			}
		});

		// Close only finishes; the closed callback and close trackers come from onDestroy.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void setupAd() {
		if (response.getAdType() == 1) {// 图片
			progressBar.setVisibility(View.GONE);
			timeText.setVisibility(View.GONE);

			// The bitmap is fetched off the main thread, then the ImageView is built and added
			// through post, because views may be touched only on the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Uses only the first parsed image URL; with none there is no bitmap, as
					// when it fails to load.
					List<String> imageUrls = UrlUtil.parseUrls(response.getImageUrls());
					final Bitmap bitmap = imageUrls.isEmpty() ? null : MsImageLoader.loadBitmap(imageUrls.get(0));

					imageContent.post(new Runnable() {
						@Override
						public void run() {

							ImageView imageView = new ImageView(MsInterstitialActivity.this);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.MATCH_PARENT);

							imageView.setImageBitmap(bitmap);
							imageContent.setGravity(Gravity.CENTER);
							imageContent.addView(imageView, params);
						}
					});
				}
			}).start();

			// The info bar is filled synchronously from the response, so it can appear before the
			// image does.
			AdInfoView adInfoView = new AdInfoView(this);
			adInfoView.setAdInfo(response.getIconUrl(), response.getTitle(), response.getDescription(), response.getCallToAction(), response.getRating(), response.getAppName(), response.getDownloadCount());
			bottomView.addView(adInfoView);
		} else if (response.getAdType() == 2) {// 视频
			bottomView.setVisibility(View.GONE);
			imageContent.setGravity(Gravity.CENTER);
			final ExchangeMediaView mediaView = new ExchangeMediaView(MsInterstitialActivity.this);

			// Click handling and click-tracker reporting are off in the media view; the listener
			// below forwards its clicks to adListener.
			mediaView.setAutoPlay(false);
			mediaView.setNeedHandleClick(false);
			mediaView.setNeedReportClickTrack(false);
			mediaView.setShowReplay(false);
			mediaView.setShowBottomView(true);

			mediaView.setMSResponse(response);
			mediaView.registerAdListener(new ExchangeRewardedVideoAdListener() {
				@Override
				public void onAdLoaded() {}

				@Override
				public void onAdShown() {}
				@Override
				public void onAdFailedToLoad(ExchangeAdError error) {}

				@Override
				public void onAdClicked() {
					if (adListener != null) {
						adListener.onAdClicked();
					}
				}

				@Override
				public void onRewarded(ExchangeRewardedVideoAd.RewardItem item) {}
				@Override
				public void onVideoStart() {}
				@Override
				public void onVideoCompleted() {}
				@Override
				public void onAdClosed() {}
			});
			// The player is initialised from whatever VastCache holds under the same creative body
			// string.
			mediaView.initVideoView(VastCache.getInstance().get(creativeBody));

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			imageContent.addView(mediaView, params);

			// Hidden so the video cannot be left by the button or by back until skip is tapped.
			closeButton.setVisibility(View.GONE);

			final long startTime = System.currentTimeMillis();
			timerTask = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Elapsed whole seconds: at 3400 ms this gives 3, so the ring shows 3
							// of 5 and the text shows 2. Ticks start at 0 and repeat every 1000
							// ms, so near 5 s the ring and time give way to the skip text.
							final int progress = (int) (System.currentTimeMillis() - startTime) / 1000;
							progressBar.setProgress(progress);
							timeText.setText(String.valueOf(5 - progress));
							if (progress >= 5) {
								progressBar.setVisibility(View.GONE);
								timeText.setVisibility(View.GONE);
								skipText.setVisibility(View.VISIBLE);
								// Skip hides itself, mutes the video and jumps it to the end, then
								// reveals the close button, which also re-enables back.
								skipText.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										skipText.setVisibility(View.INVISIBLE);
										if (mediaView != null) {
											mediaView.hideVolume();
											mediaView.seekToComplete();
										}
										closeButton.setVisibility(View.VISIBLE);
									}
								});
								// Stops further ticks once the skip is offered, so the skip
								// listener is not reinstalled on every second.
								timer.cancel();
								timerTask.cancel();
							}
						}
					});
				}
			};
			timer = new Timer();
			timer.schedule(timerTask, 0L, 1000);
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed while close is hidden, which happens only for a video until skip is
		// tapped.
		if (closeButton.getVisibility() == View.VISIBLE) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Runs however the activity ends, including the finish for an unknown type, so closed is
		// reported and close trackers fire here.
		if (adListener != null) {
			adListener.onAdClosed();
			TrackerFirer.fire(this, UrlUtil.parseUrls(response.getCloseTrackers()));
		}
		// Cancels the countdown so no further ticks are scheduled after the activity is gone.
		if (timer != null) {
			timer.cancel();
		}
		if (timerTask != null) {
			timerTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Set only for video ads and null otherwise, which is why onDestroy checks both for null.
	 */
	private Timer timer;
	private TimerTask timerTask;
}
