/*
 * Robolectric tests drive ExchangeBannerAd against a local exchange server that answers with the
 * given inventory. They check each creative type the banner renders: HTML in a WebView, VAST video
 * in a VideoView inside a FrameLayout, and JSON images in an ImageView. Each test goes through
 * load(), which starts the server, records listener callbacks as strings in events and waits for
 * either a child view or a callback. count() drains the main looper before reading events. The
 * refresh test depends on the state left by show(), hide() and destroy().
 */
package com.tornerel.ads.exchange;

import static com.tornerel.ads.exchange.TestExchange.waitFor;
import static com.tornerel.ads.exchange.TestExchange.waitForRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.tornerel.ads.exchange.rtb.request.RequestConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import stubs.ExchangeServer;

@RunWith(RobolectricTestRunner.class)
public class ExchangeBannerAdTest {
    /**
     * One JSON image bid priced 1. load() turns its single quotes into double quotes, and its
     * {base} URLs point back at the test server so image, impression and click requests show up in
     * server.requests().
     */
    private static final String JSON = "[{'format':'banner','price':1,'type':'json','data':{'ad_type':1,"
            + "'image_urls':['{base}/image.png'],'click_urls':['https://example.com/json'],"
            + "'impression_trackers':['{base}/imp'],'click_trackers':['{base}/click']}}]";

    private ExchangeServer server;
    private final List<String> events = new ArrayList<>();
    /**
     * The activity is fully set up so it has the android.R.id.content view that show() attaches
     * the banner to.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ExchangeBannerAd banner = new ExchangeBannerAd(activity);

    @After
    public void tearDown() {
        // This runs after every test, so tests that already destroyed the banner call destroy() a
        // second time here.
        banner.destroy();
        // server stays null only if TestExchange.start threw before anything was assigned.
        if (server != null) server.close();
    }

    private void load(String inventory) throws Exception {
        // Single quotes keep the inventory literals readable; swapping them makes valid JSON. The
        // listener is set again on each call, but every call appends to the same events list.
        server = TestExchange.start(inventory.replace('\'', '"'));
        banner.setListener(new ExchangeAdListener() {
            public void onAdLoaded() { events.add("loaded"); }
            public void onAdShown() { events.add("shown"); }
            public void onAdClicked() { events.add("clicked"); }
            public void onAdClosed() { events.add("closed"); }
            public void onAdFailedToLoad(ExchangeAdError e) { events.add("failed " + e.getCode()); }
        });
        banner.request();
        // A child view counts as progress on its own, because the HTML banner adds its WebView
        // before any loaded callback is sent.
        waitFor(() -> banner.getChildCount() > 0 || !events.isEmpty());
    }

    private int count(String event) {
        // Callbacks may be posted to the main looper, so it is drained first; otherwise a queued
        // event could be missed by the count.
        shadowOf(Looper.getMainLooper()).idle();
        return (int) events.stream().filter(event::equals).count();
    }

    private Intent opened() {
        // getNextStartedActivity consumes the started intent, so each call checks the next landing
        // page opened by a click.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    @Test
    public void htmlBannerLoadsWhenThePageHasFinishedAndALinkIsAClick() throws Exception {
        load("[{'format':'banner','price':1,'type':'html','adm':'<a href=x>ad</a>'}]");
        WebView web = (WebView) banner.getChildAt(0);
        // The WebView is given a fixed 320 by 50 size.
        assertEquals(320, web.getLayoutParams().width);
        assertEquals(50, web.getLayoutParams().height);
        // loaded is held back until the page finishes; Robolectric renders nothing, so
        // onPageFinished is called by hand.
        assertEquals(0, count("loaded"));
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        assertEquals(1, count("loaded"));
        assertEquals("<a href=x>ad</a>", banner.getBannerHtml());

        // The navigation is intercepted (true is returned), reported as a click and opened outside
        // the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/html"));
        assertEquals(1, count("clicked"));
        assertEquals("https://example.com/html", opened().getDataString());
        // Destroying the banner must also destroy the WebView it holds.
        banner.destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void vastBannerPlaysItsVideoOnceDownloadedAndATapIsAClick() throws Exception {
        load("[{'format':'banner','price':1,'type':'vast','adm':'<VAST version=\\'3.0\\'><Ad><InLine>"
                + "<Impression>{base}/imp</Impression><Creatives><Creative><Linear><VideoClicks>"
                + "<ClickThrough>https://example.com/vast</ClickThrough><ClickTracking>{base}/click</ClickTracking>"
                + "</VideoClicks><MediaFiles>"
                + "<MediaFile type=\\'video/mp4\\' width=\\'320\\' height=\\'50\\'>{base}/video.mp4</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>'}]");
        // load() may return as soon as a child view exists, so this waits until the video has also
        // reported loaded.
        waitFor(() -> count("loaded") == 1);
        VideoView video = (VideoView) ((FrameLayout) banner.getChildAt(0)).getChildAt(0);
        // The VideoView plays a file from the cache directory, not the remote URL, so the download
        // finished before loaded.
        assertTrue(shadowOf(video).getVideoPath().startsWith(activity.getCacheDir().getPath()));
        // onPrepared is fired by hand to start playback; the Impression URL is requested
        // afterwards.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        waitForRequest(server, "/imp");

        // A tap on the video opens the ClickThrough URL and requests the ClickTracking URL.
        video.performClick();
        assertEquals(1, count("clicked"));
        assertEquals("https://example.com/vast", opened().getDataString());
        waitForRequest(server, "/click");
    }

    @Test
    public void jsonBannerShowsItsImageFiresImpressionsWhenShownAndTapOpensTheLink() throws Exception {
        load(JSON);
        waitFor(() -> count("loaded") == 1);
        ImageView image = (ImageView) banner.getChildAt(0);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        // No request has reached the server yet, so loading the image alone does not fire
        // impression trackers.
        assertTrue(server.requests().isEmpty());

        // The impression tracker is requested only once the banner is shown.
        banner.show(480, 800);
        waitForRequest(server, "/imp");
        // Two taps report two clicks, but the check below allows one /click request, so the click
        // tracker fires once per ad.
        image.performClick();
        image.performClick();
        assertEquals(2, count("clicked"));
        assertEquals("https://example.com/json", opened().getDataString());
        waitForRequest(server, "/click");
        assertEquals(1, server.requests().stream().filter(r -> r.startsWith("/click")).count());
    }

    @Test
    public void shownBannerRefreshesEveryThirtySecondsButNotWhileHiddenOrDestroyed() throws Exception {
        load(JSON);
        waitFor(() -> count("loaded") == 1);
        banner.show(480, 800);
        // show() adds the banner to the content view, anchored at the bottom and centred
        // horizontally, and reports shown.
        View content = activity.findViewById(android.R.id.content);
        assertSame(content, banner.getParent());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals(1, count("shown"));

        // Advancing the main looper clock by 30 seconds starts a refresh, seen as a second loaded
        // once the new bid arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> count("loaded") == 2);

        // hide() detaches the banner and reports closed; no refresh may follow while it is hidden.
        banner.hide();
        assertNull(banner.getParent());
        assertTrue(count("closed") >= 1);
        // Sixty seconds cover two refresh periods, and the sleep gives any wrongly started request
        // time to finish; loaded must stay at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(300);
        assertEquals(2, count("loaded"));

        // Showing again restarts the 30 second refresh cycle.
        banner.show(480, 800);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> count("loaded") == 3);

        // After destroy the banner is detached, and no refresh follows even after 60 seconds.
        banner.destroy();
        assertNull(banner.getParent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(300);
        assertEquals(3, count("loaded"));
    }

    @Test
    public void noFillUnknownTypeAndNoAnswerFailToLoad() throws Exception {
        // An empty bid list ends in exactly one no-fill failure. The server is closed here because
        // the next load() starts a new one.
        load("[]");
        assertEquals(List.of("failed " + ExchangeAdError.CODE_NO_FILL), events);
        server.close();

        events.clear();
        // A bid of type native is no banner creative, so it also fails as no fill.
        load("[{'format':'banner','price':1,'type':'native','adm':'{}'}]");
        assertEquals(List.of("failed " + ExchangeAdError.CODE_NO_FILL), events);

        events.clear();
        // Nothing is expected to listen on port 1 of localhost, so the bid request fails as a
        // network error. request() is called directly because no server is needed.
        RequestConfig.setUrl("http://127.0.0.1:1/bid");
        banner.request();
        waitFor(() -> !events.isEmpty());
        assertEquals(List.of("failed " + ExchangeAdError.CODE_NETWORK_ERROR), events);
    }
}
