/*
 * Plays one VAST ad's video in a frame and reports its events: the video fills the frame, a mute
 * toggle sits at the top right, and centered play and replay buttons start hidden. An ad info row
 * appears at the bottom once both its flag and a JSON response are set. initVideoView wires the
 * player's prepared, completion and error callbacks and picks the source; preparing keeps the
 * player and, with autoplay on, starts it. The started and completed flags make the trackers and
 * the listener's start and completion calls happen once per view, even across replays. Taps on the
 * video or the frame run the click path.
 */
package com.tornerel.ads.exchange;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.tornerel.ads.exchange.inner.AdClickHandler;
import com.tornerel.ads.exchange.inner.vast.TrackerFirer;
import com.tornerel.ads.exchange.inner.vast.download.VastDownloader;
import com.tornerel.ads.exchange.inner.vast.model.VastAd;
import com.tornerel.ads.exchange.ms.MsResponse;
import com.tornerel.ads.exchange.util.DensityUtils;
import com.tornerel.ads.exchange.util.Logger;
import com.tornerel.ads.exchange.view.AdInfoView;

import java.io.File;

/**
 * Plays a VAST video with mute, play and replay controls and an optional ad info row.
 */
public class ExchangeMediaView extends FrameLayout {
    private static final String TAG = "ExchangeMediaView";

    private VideoView videoView;
    private TextView volumeButton;
    private TextView playButton;
    private TextView replayButton;
    private AdInfoView adInfoView;

    private VastAd vastAd;
    private MsResponse msResponse;
    /**
     * The prepared player, kept for volume changes; it is null before preparing and after
     * seekToComplete.
     */
    private MediaPlayer mediaPlayer;
    private ExchangeRewardedVideoAdListener listener;

    /**
     * By default autoplay and replay are on, clicks are both tracked and handled, and the bottom
     * row is off.
     */
    private boolean autoPlay = true;
    private boolean showReplay = true;
    private boolean showBottomView;
    /**
     * When false, taps no longer fire the VAST click trackers, but the listener still hears the
     * click.
     */
    private boolean needReportClickTrack = true;
    /**
     * When false, a tap is reported and tracked but opens nothing.
     */
    private boolean needHandleClick = true;
    private boolean muted;
    /**
     * started and completed are never reset, so replays repeat no trackers; stopped marks a player
     * released by seekToComplete until replay sets the source again.
     */
    private boolean started;
    private boolean completed;
    private boolean stopped;

    public ExchangeMediaView(Context context) {
        super(context);
        setBackgroundColor(0xFF000000);

        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // The buttons are added after the video, so the FrameLayout draws them on top of it; only
        // the mute toggle is visible at first.
        volumeButton = addButton(context, "静音", Gravity.TOP | Gravity.RIGHT, VISIBLE);
        playButton = addButton(context, "播放", Gravity.CENTER, GONE);
        replayButton = addButton(context, "重播", Gravity.CENTER, GONE);

        volumeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                muted = !muted;
                applyVolume();
            }
        });
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayback();
            }
        });
        replayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                replayButton.setVisibility(GONE);
                if (stopped) {
                    // The player was released by seekToComplete, so the source is set again.
                    stopped = false;
                    setVideoSource();
                }
                videoView.seekTo(0);
                videoView.start();
            }
        });

        OnClickListener adClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAdClick();
            }
        };
        // Both the video and the frame take the ad click, so a tap on the video or on the frame's
        // uncovered area runs handleAdClick.
        videoView.setOnClickListener(adClick);
        setOnClickListener(adClick);
    }

    private TextView addButton(Context context, String text, int gravity, int visibility) {
        TextView button = new TextView(context);
        // Padding is 6 dp converted to pixels, doubled left and right; if that comes to 12 px, the
        // button gets 24 px at the sides, 12 px at top and bottom, and 12 px margins all round.
        int padding = DensityUtils.dpToPx(context, 6);
        button.setPadding(padding * 2, padding, padding * 2, padding);
        button.setText(text);
        button.setTextSize(14);
        button.setTextColor(0xFFFFFFFF);
        // An alpha of 0x99 gives a translucent black, about 60 percent opaque, behind the white
        // text.
        button.setBackgroundColor(0x99000000);
        button.setVisibility(visibility);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity);
        params.setMargins(padding, padding, padding, padding);
        addView(button, params);
        return button;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        // Play is shown only while autoplay is off and playback has not started; once playback has
        // started it stays hidden whatever the flag.
        playButton.setVisibility(autoPlay || started ? GONE : VISIBLE);
    }

    public void setShowReplay(boolean showReplay) {
        this.showReplay = showReplay;
        // Turning replay off hides the button at once; turning it on shows nothing until the next
        // completion.
        if (!showReplay) {
            replayButton.setVisibility(GONE);
        }
    }

    public void setShowBottomView(boolean showBottomView) {
        this.showBottomView = showBottomView;
        // Both this and setMSResponse refresh the row, so the two may be set in either order.
        updateBottomView();
    }

    public void setNeedReportClickTrack(boolean needReportClickTrack) {
        this.needReportClickTrack = needReportClickTrack;
    }

    public void setNeedHandleClick(boolean needHandleClick) {
        this.needHandleClick = needHandleClick;
    }

    public void setMSResponse(MsResponse msResponse) {
        this.msResponse = msResponse;
        updateBottomView();
    }

    public void registerAdListener(ExchangeRewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * Hides the mute toggle.
     */
    public void hideVolume() {
        volumeButton.setVisibility(GONE);
    }

    /**
     * Stops the video and runs the completion path as if it had played to the end.
     */
    public void seekToComplete() {
        // stopPlayback releases the player, so the stored player is dropped and applyVolume cannot
        // touch it; replay then has to set the source again.
        videoView.stopPlayback();
        stopped = true;
        mediaPlayer = null;
        playButton.setVisibility(GONE);
        // The complete trackers fire here only if the video had not already completed; the replay
        // button shows either way when replay is on.
        onVideoCompleted();
    }

    /**
     * Sets up the video from the cached file when present, else from the media URL.
     */
    public void initVideoView(VastAd ad) {
        // A null ad is ignored, leaving the view with no listeners and no source.
        if (ad == null) {
            return;
        }
        this.vastAd = ad;
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                applyVolume();
                // Without autoplay, the video waits for the play button.
                if (autoPlay) {
                    startPlayback();
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onVideoCompleted();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.log(TAG, "video error " + what + "/" + extra);
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and no completion follows.
                return true;
            }
        });
        setVideoSource();
    }

    private void setVideoSource() {
        String url = vastAd.getMediaFileUrl();
        // An ad without a media URL gets no source and never prepares.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        File file = VastDownloader.getCacheFile(getContext(), url);
        // A cached download plays from its file; otherwise the URL is streamed.
        if (file.exists()) {
            videoView.setVideoPath(file.getAbsolutePath());
        } else {
            videoView.setVideoURI(Uri.parse(url));
        }
    }

    private void startPlayback() {
        playButton.setVisibility(GONE);
        videoView.start();
        // The first start fires onVideoStart and the impression and start trackers; later calls
        // only start the video.
        if (!started) {
            started = true;
            if (listener != null) {
                listener.onVideoStart();
            }
            if (vastAd != null) {
                TrackerFirer.fire(getContext(), vastAd.getImpressionTrackers());
                TrackerFirer.fire(getContext(), vastAd.getStartTrackers());
            }
        }
    }

    private void onVideoCompleted() {
        if (!completed) {
            completed = true;
            if (vastAd != null) {
                TrackerFirer.fire(getContext(), vastAd.getCompleteTrackers());
            }
            if (listener != null) {
                listener.onVideoCompleted();
            }
        }
        if (showReplay) {
            replayButton.setVisibility(VISIBLE);
        }
    }

    private void applyVolume() {
        // The label switches between its two texts with the mute state; the player's volume
        // follows only once a player has been prepared.
        volumeButton.setText(muted ? "声音" : "静音");
        if (mediaPlayer != null) {
            try {
                float volume = muted ? 0f : 1f;
                mediaPlayer.setVolume(volume, volume);
            } catch (IllegalStateException e) {
                Logger.log(TAG, "set volume failed: " + e.getMessage());
            }
        }
    }

    private void handleAdClick() {
        // The listener hears every tap, and the click trackers fire before needHandleClick is
        // checked, so both happen even when the tap opens nothing.
        if (listener != null) {
            listener.onAdClicked();
        }
        if (vastAd != null && needReportClickTrack) {
            TrackerFirer.fire(getContext(), vastAd.getClickTrackers());
        }
        if (!needHandleClick) {
            return;
        }
        // A JSON response takes precedence over the VAST click-through URL; with neither, nothing
        // opens.
        if (msResponse != null) {
            AdClickHandler.handleClick(getContext(), msResponse);
        } else if (vastAd != null && !TextUtils.isEmpty(vastAd.getClickThroughUrl())) {
            AdClickHandler.openUrl(getContext(), vastAd.getClickThroughUrl());
        }
    }

    private void updateBottomView() {
        if (showBottomView && msResponse != null) {
            // The info row is built once and reused; later calls only refill it or hide it.
            if (adInfoView == null) {
                adInfoView = new AdInfoView(getContext());
                addView(adInfoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            }
            adInfoView.setAdInfo(msResponse.getIconUrl(), msResponse.getTitle(), msResponse.getDescription(),
                    msResponse.getCallToAction(), msResponse.getRating(), msResponse.getAppName(),
                    msResponse.getDownloadCount());
            adInfoView.setVisibility(VISIBLE);
        } else if (adInfoView != null) {
            adInfoView.setVisibility(GONE);
        }
    }
}
