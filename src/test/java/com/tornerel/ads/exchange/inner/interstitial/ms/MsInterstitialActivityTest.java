/*
 * Robolectric tests for MsInterstitialActivity against a local ExchangeServer that starts with an
 * empty inventory. The server serves the image.png and video.mp4 files that TestExchange writes,
 * and it records every other GET. Each test builds a creative JSON whose URLs point at that
 * server, then launches the activity through createIntent. It then checks the views, the listener
 * callbacks gathered in events, and the tracker paths the server received. waitFor pumps the main
 * looper, so the image load, the tracker requests and the video countdown can complete.
 */
package com.tornerel.ads.exchange.inner.interstitial.ms;

import static com.tornerel.ads.exchange.TestExchange.waitFor;
import static com.tornerel.ads.exchange.TestExchange.waitForRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.tornerel.ads.exchange.ExchangeAdError;
import com.tornerel.ads.exchange.ExchangeAdListener;
import com.tornerel.ads.exchange.ExchangeMediaView;
import com.tornerel.ads.exchange.R;
import com.tornerel.ads.exchange.TestExchange;
import com.tornerel.ads.exchange.inner.vast.VastCache;
import com.tornerel.ads.exchange.inner.vast.util.UrlUtil;
import com.tornerel.ads.exchange.ms.MsResponse;
import com.tornerel.ads.exchange.view.AdInfoView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ExchangeServer;

@RunWith(RobolectricTestRunner.class)
public class MsInterstitialActivityTest {
    /**
     * A new test instance per test method gives each test an empty list.
     */
    private final List<String> events = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private ExchangeServer server;

    @Before
    public void setUp() throws Exception {
        // The empty inventory "[]" means no bids are served. TestExchange.start also initialises
        // the SDK and points RequestConfig at this server.
        server = TestExchange.start("[]");
        // The listener is set on the activity class, not on an instance, so it must be in place
        // before any activity is built.
        MsInterstitialActivity.setAdListener(new ExchangeAdListener() {
            public void onAdLoaded() { }
            public void onAdShown() { events.add("shown"); }
            public void onAdClicked() { events.add("clicked"); }
            public void onAdClosed() { events.add("closed"); }
            public void onAdFailedToLoad(ExchangeAdError error) { }
        });
    }

    @After
    public void tearDown() {
        // Stops the server and its thread pool, so the next test starts a new server on a new
        // port.
        server.close();
    }

    /**
     * The tests below show ad_type 1 as an image creative and 2 as a video creative, while 3
     * finishes at once. Every tracker has its own path, such as /imp, /click or /close, so the
     * recorded requests can be told apart.
     */
    private String creative(int adType) {
        String b = server.url();
        return "{\"ad_type\":" + adType + ",\"title\":\"T\",\"call_to_action\":\"Get\","
                + "\"image_urls\":[\"" + b + "/image.png\"],\"video_url\":\"" + b + "/video.mp4\","
                + "\"click_urls\":[\"https://example.com/app\"],\"click_trackers\":[\"" + b + "/click\"],"
                + "\"impression_trackers\":[\"" + b + "/imp\"],\"close_trackers\":[\"" + b + "/close\"]}";
    }

    /**
     * setup() runs create, start, postCreate, resume and visible in that order.
     */
    private ActivityController<MsInterstitialActivity> show(String json) {
        return Robolectric.buildActivity(MsInterstitialActivity.class,
                MsInterstitialActivity.createIntent(app, json)).setup();
    }

    /**
     * Android matches text ignoring case. found.get(0) throws when nothing matches, and that fails
     * the test.
     */
    private static View find(ViewGroup group, String text) {
        ArrayList<View> found = new ArrayList<>();
        group.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    @Test
    public void imageCreativeShowsClicksAndCloses() throws Exception {
        ActivityController<MsInterstitialActivity> controller = show(creative(1));
        MsInterstitialActivity activity = controller.get();
        ViewGroup content = activity.findViewById(R.id.ms_image_content);
        // The image is downloaded from the server asynchronously, so the test waits until the
        // ImageView has been added.
        waitFor(() -> content.getChildCount() == 1);
        ImageView image = (ImageView) content.getChildAt(0);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        ViewGroup bottom = activity.findViewById(R.id.ms_interstitial_bottom_view);
        assertTrue(find(bottom, "Get").getParent() instanceof AdInfoView);
        assertEquals(List.of("shown"), events);
        // The impression tracker is expected to fire once the ad is shown.
        waitForRequest(server, "/imp");

        View root = activity.findViewById(R.id.ms_layout_root);
        // Two taps on the root, and each one must open the store link. The loop below takes the
        // two Intents in order.
        root.performClick();
        root.performClick();
        for (int i = 0; i < 2; i++) {
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("https://example.com/app", opened.getDataString());
        }

        activity.findViewById(R.id.ms_imageview_close).performClick();
        assertTrue(activity.isFinishing());
        // Teardown comes before the event check, so a closed callback sent on destroy is counted
        // too.
        controller.pause().stop().destroy();
        assertEquals(List.of("shown", "clicked", "clicked", "closed"), events);
        waitForRequest(server, "/close");
        // Two clicks are reported, but the click tracker must reach the server only once.
        assertEquals(1, server.requests().stream().filter(r -> r.startsWith("/click")).count());
    }

    @Test
    public void videoCreativePlaysCountsDownThenSkips() throws Exception {
        String json = creative(2);
        // Puts the parsed video ad into VastCache under the exact JSON string that createIntent is
        // given.
        VastCache.getInstance().put(json, UrlUtil.toVastAd(MsResponse.parse(json)));
        // The first tick is read right after onCreate: the rest of the set-up may take seconds here.
        ActivityController<MsInterstitialActivity> controller = Robolectric.buildActivity(
                MsInterstitialActivity.class, MsInterstitialActivity.createIntent(app, json)).create();
        MsInterstitialActivity activity = controller.get();
        TextView time = activity.findViewById(R.id.ms_textView_time);
        waitFor(() -> time.getText().length() > 0);
        // The countdown's first tick shows 5.
        assertEquals("5", time.getText().toString());
        controller.start().postCreate(null).resume().visible();
        ViewGroup content = activity.findViewById(R.id.ms_image_content);
        ExchangeMediaView media = (ExchangeMediaView) content.getChildAt(0);
        VideoView video = (VideoView) media.getChildAt(0);
        assertEquals(server.url() + "/video.mp4", shadowOf(video).getVideoURIString());
        // The shadow VideoView does not prepare media by itself, so onPrepared is called by hand
        // with a null player.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        find(media, "播放").performClick();
        assertTrue(video.isPlaying());

        View close = activity.findViewById(R.id.ms_imageview_close);
        View skip = activity.findViewById(R.id.ms_textView_skip);
        // During the countdown the close button stays hidden, and the back press below is ignored.
        assertEquals(View.GONE, close.getVisibility());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // The skip button appears once the countdown ends. That takes seconds of real time but
        // stays within waitFor's ten-second limit. The progress ring and the timer are hidden at
        // that point.
        waitFor(() -> skip.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.ms_roundProgressBar).getVisibility());
        assertEquals(View.GONE, time.getVisibility());
        // Skipping stops the video and shows the close button, after which back finishes the
        // activity.
        skip.performClick();
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, close.getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void imageCreativeWithoutImageUrlsShowsAnEmptyImage() throws Exception {
        ViewGroup content = show("{\"ad_type\":1}").get().findViewById(R.id.ms_image_content);
        waitFor(() -> content.getChildCount() == 1);
        // Without image_urls, an ImageView is still added, but its BitmapDrawable holds no bitmap.
        // The cast would fail if the drawable were of any other type.
        assertNull(((BitmapDrawable) ((ImageView) content.getChildAt(0)).getDrawable()).getBitmap());
    }

    @Test
    public void otherCreativeTypeFinishesAtOnce() {
        // An unknown ad_type makes the activity finish during setup().
        assertTrue(show(creative(3)).get().isFinishing());
    }
}
