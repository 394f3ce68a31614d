/*
 * Robolectric tests load ExchangeRewardedVideoAd from a local exchange, then show it and drive the
 * VastActivity it starts. entry() builds each inventory entry from an inline VAST document or a
 * JSON video description. load() clears events, records every listener callback and waits for the
 * first one. show() builds the started VastActivity and returns its root, whose children are the
 * media container and the close button. Every server a test starts is kept in servers and closed
 * in tearDown.
 */
package com.tornerel.ads.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.tornerel.ads.exchange.inner.vast.VastActivity;
import com.tornerel.ads.exchange.inner.vast.download.VastDownloader;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ExchangeServer;

@RunWith(RobolectricTestRunner.class)
public class ExchangeRewardedVideoAdTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ExchangeServer> servers = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    /**
     * Set by show(); tests use it to reach VastActivity and run its lifecycle.
     */
    private ActivityController<VastActivity> controller;

    @After
    public void tearDown() {
        for (ExchangeServer server : servers) {
            server.close();
        }
    }

    /**
     * Builds a minimal inline VAST 3.0 ad under base with one impression, one click-through and
     * one 640x360 MP4. Its attributes use single quotes because entry() places the document inside
     * a double-quoted JSON string.
     */
    private static String inline(String base) {
        return "<VAST version='3.0'><Ad><InLine><Impression>" + base + "/imp</Impression><Creatives><Creative>"
                + "<Linear><VideoClicks><ClickThrough>http://example.com/land</ClickThrough></VideoClicks>"
                + "<MediaFiles><MediaFile type='video/mp4' width='640' height='360'>" + base
                + "/video.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    /**
     * A json entry carries body as a raw object in data; any other type carries it as the quoted
     * adm string, so there body must not contain double quotes.
     */
    private static String entry(int price, String type, String body) {
        return "{\"format\":\"video\",\"price\":" + price + ",\"type\":\"" + type + "\","
                + ("json".equals(type) ? "\"data\":" + body : "\"adm\":\"" + body + "\"") + "}";
    }

    private static String json(String videoUrl) {
        // A JSON video creative: ad_type 2 with a video_url, plus the URL a tap opens.
        return "{\"ad_type\":2,\"video_url\":\"" + videoUrl + "\",\"click_urls\":[\"http://example.com/app\"]}";
    }

    private ExchangeServer start(String inventory, String... files) throws Exception {
        servers.add(TestExchange.start(inventory, files));
        // Returns the server just added so callers can read its URL and requests.
        return servers.get(servers.size() - 1);
    }

    private ExchangeRewardedVideoAd load(float floor) throws Exception {
        // Events are cleared so each load is checked on its own; waiting for any event returns on
        // loaded and on a failure alike.
        events.clear();
        ExchangeRewardedVideoAd ad = new ExchangeRewardedVideoAd(app);
        // The floor decides which entry the exchange answers with; failuresReachOnAdFailedToLoad
        // picks one entry per floor this way.
        ad.setBidFloor(floor);
        ad.setListener(new ExchangeRewardedVideoAdListener() {
            public void onAdLoaded() { events.add("loaded"); }
            public void onAdShown() { events.add("shown"); }
            public void onAdClicked() { events.add("clicked"); }
            public void onAdClosed() { events.add("closed"); }
            public void onAdFailedToLoad(ExchangeAdError error) { events.add(error.getMessage()); }
            public void onVideoStart() { events.add("start"); }
            public void onVideoCompleted() { events.add("completed"); }
            public void onRewarded(ExchangeRewardedVideoAd.RewardItem item) { events.add("rewarded"); }
        });
        ad.load();
        TestExchange.waitFor(() -> !events.isEmpty());
        return ad;
    }

    /** Shows the ad; returns VastActivity's root: the media view, then the close button. */
    private ViewGroup show(ExchangeRewardedVideoAd ad) {
        ad.show();
        // ad.show() only starts an intent; Robolectric launches nothing, so that intent is taken
        // back and used to create and set up VastActivity.
        controller = Robolectric.buildActivity(VastActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void inlineVastPlaysToRewardAndCloses() throws Exception {
        ExchangeServer server = start("[" + entry(1, "vast", inline("{base}")) + "]");
        ExchangeRewardedVideoAd ad = load(0);
        assertEquals("[loaded]", events.toString());
        assertTrue(ad.isReady());

        ViewGroup root = show(ad);
        VideoView video = (VideoView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        View close = root.getChildAt(1);
        // onPrepared is fired by hand to start playback, after which the impression tracker is
        // requested.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        TestExchange.waitForRequest(server, "/imp");
        // Back is ignored while the video plays: the activity keeps running.
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());

        // A tap on the video opens the ClickThrough URL.
        video.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://example.com/land", open.getDataString());

        // Completion makes the close button visible, and pressing it finishes the activity.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(controller.get().isFinishing());
        // closed is awaited once the activity has been destroyed; the expected order puts rewarded
        // right after completed and closed last.
        controller.pause().stop().destroy();
        TestExchange.waitFor(() -> events.contains("closed"));
        assertEquals("[loaded, shown, start, clicked, completed, rewarded, closed]", events.toString());
    }

    @Test
    public void wrapperLeadsToInlineAdWithItsTrackersAndTheMediaFileNearestTheAspectRatio() throws Exception {
        // A second server with no bids only serves media, so the inline document's files live on a
        // different host than the wrapper.
        ExchangeServer media = start("[]");
        String square = media.url() + "/square.mp4";
        // The bid is a Wrapper whose VASTAdTagURI points at inline.xml, served by this server as
        // an extra file. The inline document gets a square 200x200 media file next to its 640x360
        // one.
        ExchangeServer server = start("[" + entry(1, "vast", "<VAST version='3.0'><Ad><Wrapper><Impression>"
                + "{base}/wrapped</Impression><VASTAdTagURI>{base}/inline.xml</VASTAdTagURI></Wrapper></Ad></VAST>")
                + "]", "inline.xml", inline(media.url()).replace("</MediaFiles>",
                "<MediaFile type='video/mp4' width='200' height='200'>" + square + "</MediaFile></MediaFiles>"));
        ExchangeRewardedVideoAd ad = load(0);
        assertEquals("[loaded]", events.toString());
        assertTrue(ad.isReady());

        VideoView video = (VideoView) ((ViewGroup) show(ad).getChildAt(0)).getChildAt(0);
        // The square file is the one chosen, and it plays from its cache file.
        assertEquals(VastDownloader.getCacheFile(app, square).getPath(), shadowOf(video).getVideoPath());
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // The wrapper's own Impression URL is requested too, so trackers from the wrapper are
        // kept.
        TestExchange.waitForRequest(server, "/wrapped");
    }

    @Test
    public void jsonAdLoadsShowsAndOpensItsClickUrl() throws Exception {
        start("[" + entry(1, "json", json("{base}/video.mp4")) + "]");
        ExchangeRewardedVideoAd ad = load(0);
        assertTrue(ad.isReady());

        ViewGroup root = show(ad);
        ((ViewGroup) root.getChildAt(0)).getChildAt(0).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("http://example.com/app", open.getDataString());
        TestExchange.waitFor(() -> events.contains("clicked"));
        assertEquals("[loaded, shown, clicked]", events.toString());
    }

    @Test
    public void failuresReachOnAdFailedToLoad() throws Exception {
        // Binding a ServerSocket to port 0 and closing it yields a free local port with nothing
        // listening, so downloads from it fail.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Two entries priced 1 and 2: a VAST ad whose only media file is an image, and a JSON
        // video on the closed port.
        start("[" + entry(1, "vast", inline("{base}").replace("video/mp4", "image/png")) + ","
                + entry(2, "json", json("http://127.0.0.1:" + closedPort + "/video.mp4")) + "]");
        // Going by the results, each floor gets the cheapest entry priced at or above it. Floor 1
        // gets the VAST entry, which has no usable MP4. Floor 2 gets the JSON entry, whose
        // download fails. Floor 3 is above both, so there is no fill.
        assertFalse(load(1).isReady());
        assertEquals("[VAST is Null]", events.toString());
        assertFalse(load(2).isReady());
        assertEquals("[Video Download Failed]", events.toString());
        assertFalse(load(3).isReady());
        assertEquals("[No Fill]", events.toString());
    }
}
