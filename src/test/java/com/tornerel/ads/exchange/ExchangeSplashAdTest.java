/*
 * Robolectric tests cover ExchangeSplashAd with image and video JSON creatives served by a local
 * exchange. show() starts the server and a fresh activity, loads the ad with floor 0.5, sets the
 * view taken in onAdLoaded as the activity's content and waits for shown. The tests then check the
 * countdown and finish, video playback from the download cache, click handling and tracking,
 * closing on an application context, and load failures. Callbacks are recorded as strings in
 * events.
 */
package com.tornerel.ads.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.tornerel.ads.exchange.inner.vast.download.VastDownloader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.ExchangeServer;

@RunWith(RobolectricTestRunner.class)
public class ExchangeSplashAdTest {
    /**
     * Image creative with action_type 0, one landing URL, and click and impression trackers on the
     * test server; the first test asserts that the served image is 4 pixels wide.
     */
    private static final String IMAGE = "{\"ad_type\":1,\"action_type\":0,\"image_urls\":[\"{base}/image.png\"],"
            + "\"click_urls\":[\"https://example.com/landing\"],\"click_trackers\":[\"{base}/clk\"],"
            + "\"impression_trackers\":[\"{base}/imp\"]}";
    /**
     * Video creative with trackers but no click URL.
     */
    private static final String VIDEO = "{\"ad_type\":2,\"video_url\":\"{base}/video.mp4\","
            + "\"title\":\"Game\",\"click_trackers\":[\"{base}/clk\"],\"impression_trackers\":[\"{base}/imp\"]}";

    /**
     * A copy-on-write list can be read by the polling in waitFor while callbacks are still adding
     * to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ExchangeServer server;
    private ActivityController<Activity> controller;
    private Activity activity;
    /**
     * Set in onAdLoaded from ad.getAdView().
     */
    private View splash;

    @After
    public void tearDown() {
        // Every test calls start(), so controller and server are set here.
        controller.destroy();
        server.close();
    }

    private void start(String inventory) throws Exception {
        server = TestExchange.start(inventory);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    private void load(Context context, float floor) {
        ExchangeSplashAd ad = new ExchangeSplashAd(context);
        ad.setBidFloor(floor);
        ad.setListener(new ExchangeAdListener() {
            // The view is asked for as soon as the ad has loaded.
            public void onAdLoaded() { splash = ad.getAdView(); events.add("loaded"); }
            public void onAdShown() { events.add("shown"); }
            public void onAdClicked() { events.add("clicked"); }
            public void onAdClosed() { events.add("closed"); }
            public void onAdFailedToLoad(ExchangeAdError error) { events.add("failed:" + error.getCode()); }
        });
        ad.load();
    }

    private View show(String data, boolean activityContext) throws Exception {
        // The bid's price of 1 clears the 0.5 floor used below.
        start("[{\"format\":\"splash\",\"price\":1,\"type\":\"json\",\"data\":" + data + "}]");
        // activityContext picks whether the ad gets the activity itself or only its Application.
        load(activityContext ? activity : activity.getApplication(), 0.5f);
        TestExchange.waitFor(() -> events.contains("loaded"));
        // shown is awaited only after the splash view is on screen as the content.
        activity.setContentView(splash);
        TestExchange.waitFor(() -> events.contains("shown"));
        return splash;
    }

    private View content() {
        // The creative is the first child of the splash_image_content container: an ImageView for
        // images, an ExchangeMediaView for video.
        return ((ViewGroup) activity.findViewById(R.id.splash_image_content)).getChildAt(0);
    }

    @Test
    public void imageSplashShowsCountsDownAndFinishes() throws Exception {
        show(IMAGE, true);
        assertEquals(4, ((BitmapDrawable) ((ImageView) content()).getDrawable()).getBitmap().getWidth());
        TestExchange.waitForRequest(server, "/imp");

        TextView time = activity.findViewById(R.id.splash_time_view);
        List<String> seen = new ArrayList<>();
        // Polls the countdown text and keeps each distinct value in order until the splash
        // finishes the activity on its own.
        TestExchange.waitFor(() -> {
            String text = time.getText().toString();
            if (!text.isEmpty() && !seen.contains(text)) {
                seen.add(text);
            }
            return activity.isFinishing();
        });
        // The countdown starts at 5s, the last value seen is 1s, and closed is reported when it
        // ends.
        assertEquals("5s", seen.get(0));
        assertEquals("1s", seen.get(seen.size() - 1));
        assertTrue(events.contains("closed"));
    }

    @Test
    public void videoSplashPlaysInMediaView() throws Exception {
        show(VIDEO, true);
        ExchangeMediaView media = (ExchangeMediaView) content();
        VideoView video = (VideoView) media.getChildAt(0);
        // The video plays from the cache file for its URL, so it was downloaded before loaded.
        assertEquals(VastDownloader.getCacheFile(activity, server.url() + "/video.mp4").getAbsolutePath(),
                shadowOf(video).getVideoPath());
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        TestExchange.waitForRequest(server, "/imp");

        // A tap on the media view reports a click and sends the click tracker, although this
        // creative has no click URL.
        media.performClick();
        assertTrue(events.contains("clicked"));
        TestExchange.waitForRequest(server, "/clk");
    }

    @Test
    public void videoSplashOnAppContextPlaysAndClosesOnce() throws Exception {
        show(VIDEO, false);
        // On an application context the splash still plays video and closes by itself, but the
        // activity it never received must not be finished.
        assertTrue(content() instanceof ExchangeMediaView);
        TestExchange.waitFor(() -> events.contains("closed"));
        // The sleep and looper drain let a second closed callback, if any, be recorded; exactly
        // one is expected.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.stream().filter("closed"::equals).count());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tapOpensTheAdAndTracksOnceAndSkipFinishes() throws Exception {
        View splash = show(IMAGE, true);
        // Each tap reports clicked and the landing page opens through the application, but the
        // click tracker is requested once; the sleep gives a second request time to arrive.
        splash.performClick();
        splash.performClick();
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/landing", opened.getDataString());
        TestExchange.waitForRequest(server, "/clk");
        Thread.sleep(300);
        assertEquals(1, server.requests().stream().filter(r -> r.startsWith("/clk")).count());
        assertEquals(2, events.stream().filter("clicked"::equals).count());

        // The skip button finishes the activity and reports closed.
        activity.findViewById(R.id.splash_skip).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(events.contains("closed"));
    }

    @Test
    public void htmlVastNoFillAndBrokenImageFailToLoad() throws Exception {
        String inventory = "[{\"format\":\"splash\",\"price\":1,\"type\":\"html\",\"adm\":\"<p>ad</p>\"},"
                + "{\"format\":\"splash\",\"price\":2,\"type\":\"vast\",\"adm\":\"<VAST version='3.0'/>\"},"
                + "{\"format\":\"splash\",\"price\":3,\"type\":\"json\",\"data\":"
                + "{\"ad_type\":1,\"image_urls\":[\"http://127.0.0.1:1/none.png\"]}}]";
        start(inventory);
        // Prices are 1, 2 and 3, and by the results each floor gets the cheapest entry at or above
        // it. 0.5 gets the HTML bid and 1.5 the empty VAST bid; 5 is above all; 2.5 gets the JSON
        // image whose URL cannot be fetched, and that one fails with a different code.
        for (float floor : new float[]{0.5f, 1.5f, 5f, 2.5f}) {
            // Counting from the current size makes each load wait for its own failure before the
            // next floor is tried.
            int count = events.size();
            load(activity, floor);
            TestExchange.waitFor(() -> events.size() > count);
        }
        assertEquals(Arrays.asList("failed:1", "failed:1", "failed:1", "failed:2"), events);
    }
}
