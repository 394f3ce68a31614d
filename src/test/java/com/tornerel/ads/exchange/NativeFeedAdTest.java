/*
 * Robolectric tests cover ExchangeNativeAd and ExchangeFeedAd, with the test class acting as
 * native, feed and interaction listener. Callbacks store the loaded ad or the error in fields;
 * load() clears them before each request and polls until one is set. Inventory is either native
 * markup quoted into adm or a JSON data object, with {base} URLs on the local server so impression
 * and click requests can be counted. Tests cover asset mapping, media views, view registration
 * with impression and click tracking, failure codes, reloading one ad object after failures, and a
 * listener cleared before delivery.
 */
package com.tornerel.ads.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.tornerel.ads.exchange.inner.vast.download.VastDownloader;
import com.tornerel.ads.exchange.rtb.request.RequestConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ExchangeServer;

@RunWith(RobolectricTestRunner.class)
public class NativeFeedAdTest implements NativeAdListener, FeedAdListener, InteractionListener {
    /**
     * Native markup in OpenRTB form. img type 1 is the icon and type 3 the main image. data types
     * 2, 12, 3 and 6 carry description, call to action, rating and price, and 501 and 502 store
     * and advertiser, as the first test asserts.
     */
    private static final String MARKUP = q("{'native':{'link':{'url':'http://example.com/land',"
            + "'clicktrackers':['{base}/click']},'imptrackers':['{base}/imp'],'assets':["
            + "{'title':{'text':'Title'}},{'img':{'type':1,'url':'{base}/icon.png'}},"
            + "{'img':{'type':3,'url':'{base}/image.png'}},{'data':{'type':2,'text':'Desc'}},"
            + "{'data':{'type':12,'text':'Go'}},{'data':{'type':3,'text':'4.5'}},"
            + "{'data':{'type':6,'text':'free'}},{'data':{'type':501,'text':'Store'}},"
            + "{'data':{'type':502,'text':'Maker'}}]}}");
    /**
     * Fields shared by the JSON ads; each test wraps them in braces together with ad_type and
     * action_type.
     */
    private static final String JSON_AD = "'title':'Title','image_urls':['{base}/image.png'],"
            + "'click_urls':['http://example.com/app'],'click_trackers':['{base}/click'],"
            + "'impression_trackers':['{base}/imp']";

    private final Application app = RuntimeEnvironment.getApplication();
    private ExchangeServer server;
    /**
     * The last NativeAdData or FeedAdData delivered; null means nothing has arrived.
     */
    private Object loaded;
    private ExchangeAdError error;
    private boolean impressed;
    private int clicks;

    @Override
    public void onAdLoaded(ExchangeNativeAd.NativeAdData ad) {
        loaded = ad;
    }

    @Override
    public void onAdLoaded(List<ExchangeFeedAd.FeedAdData> ads) {
        // The inventory holds one bid, so a feed load must yield exactly one item.
        assertEquals(1, ads.size());
        loaded = ads.get(0);
    }

    @Override
    public void onAdFailedToLoad(ExchangeAdError e) {
        error = e;
    }

    @Override
    public void onImpression() {
        impressed = true;
    }

    @Override
    public void onClicked() {
        clicks++;
    }

    @After
    public void close() {
        server.close();
    }

    private static String q(String json) {
        return json.replace('\'', '"');
    }

    private static String markupAd(String adm) {
        // JSONObject.quote escapes the markup into a JSON string literal so it can be the value of
        // adm.
        return "[{\"format\":\"native\",\"price\":1,\"type\":\"native\",\"adm\":" + JSONObject.quote(adm) + "}]";
    }

    private static String jsonAd(String data) {
        return q("[{'format':'native','price':1,'type':'json','data':" + data + "}]");
    }

    /**
     * A null inventory keeps the current server and request URL, which lets a test aim the request
     * elsewhere. The result fields are cleared first so the wait only sees this load's outcome;
     * the return value is null on failure.
     */
    private Object load(String inventory, Runnable load) throws Exception {
        if (inventory != null) {
            if (server != null) {
                server.close();
            }
            server = TestExchange.start(inventory);
        }
        loaded = null;
        error = null;
        load.run();
        TestExchange.waitFor(() -> loaded != null || error != null);
        return loaded;
    }

    private ExchangeNativeAd.NativeAdData loadNative(String inventory) throws Exception {
        ExchangeNativeAd ad = new ExchangeNativeAd(app);
        ad.setListener(this);
        return (ExchangeNativeAd.NativeAdData) load(inventory, ad::load);
    }

    private ExchangeFeedAd.FeedAdData loadFeed(String inventory) throws Exception {
        ExchangeFeedAd ad = new ExchangeFeedAd(app);
        ad.setListener(this);
        return (ExchangeFeedAd.FeedAdData) load(inventory, ad::load);
    }

    /** Puts the ad's view with its button on screen and waits for the impression. */
    private void show(ViewGroup view) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view is added to a real activity with a 300x300 size, and then the impression
        // callback and the /imp request are awaited.
        activity.addContentView(view, new ViewGroup.LayoutParams(300, 300));
        TestExchange.waitFor(() -> impressed);
        TestExchange.waitForRequest(server, "/imp");
    }

    /** Taps twice: the link opens, the click trackers fire once. */
    private void clickTwice(Button button, String url) throws Exception {
        button.performClick();
        button.performClick();
        assertEquals(2, clicks);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        TestExchange.waitForRequest(server, "/click");
        // The sleep lets a duplicate click request arrive before the count.
        Thread.sleep(300);
        assertEquals(1, server.requests().stream().filter(r -> r.startsWith("/click")).count());
    }

    @Test
    public void nativeMarkupLoadsAndCountsImpression() throws Exception {
        ExchangeNativeAd.NativeAdData ad = loadNative(markupAd(MARKUP));
        String base = server.url();
        assertEquals("Title|Desc|Go|" + base + "/icon.png|" + base + "/image.png|free|Store|Maker",
                String.join("|", ad.getTitle(), ad.getDesc(), ad.getCallToAction(), ad.getIconUrl(),
                        ad.getImageUrl(), ad.getPrice(), ad.getStore(), ad.getAdvertiser()));
        assertEquals(4.5, ad.getRating(), 0);
        FrameLayout view = new FrameLayout(app);
        // No click views are passed; only the impression is checked here.
        ad.registerViewForInteraction(view, null, this);
        show(view);
    }

    @Test
    public void nativeVideoAssetPlaysDownloadedFile() throws Exception {
        String vast = "<VAST version='3.0'><Ad><InLine><Creatives><Creative><Linear><MediaFiles>"
                + "<MediaFile type='video/mp4'>{base}/video.mp4</MediaFile></MediaFiles></Linear>"
                + "</Creative></Creatives></InLine></Ad></VAST>";
        ExchangeNativeAd.NativeAdData ad = loadNative(markupAd(
                q("{'native':{'link':{'url':'x'},'assets':[{'video':{'vasttag':") + JSONObject.quote(vast) + "}}]}}"));
        VideoView video = (VideoView) ((ExchangeMediaView) ad.getMeidaView()).getChildAt(0);
        String file = VastDownloader.getCacheFile(app, server.url() + "/video.mp4").getAbsolutePath();
        assertEquals(file, shadowOf(video).getVideoPath());
    }

    @Test
    public void nativeJsonImageAd() throws Exception {
        ExchangeNativeAd.NativeAdData ad = loadNative(jsonAd("{'ad_type':1,'action_type':0," + JSON_AD + "}"));
        // JSON_AD has no call-to-action field, so action_type 0 gets a default label.
        assertEquals("Title|打开|" + server.url() + "/image.png",
                String.join("|", ad.getTitle(), ad.getCallToAction(), ad.getImageUrl()));
    }

    @Test
    public void feedMarkupOpensClickUrl() throws Exception {
        ExchangeFeedAd.FeedAdData ad = loadFeed(markupAd(MARKUP));
        assertEquals("Title", ad.getTitle());
        Button button = new Button(app);
        // The button is passed as a click view without being inside the registered container, and
        // taps on it still count.
        ad.registerViewForInteraction(new FrameLayout(app), Collections.singletonList(button), this);
        clickTwice(button, "http://example.com/land");
    }

    @Test
    public void feedJsonVideoAdShowsAndHandlesClick() throws Exception {
        ExchangeFeedAd.FeedAdData ad = loadFeed(jsonAd("{'ad_type':2,'action_type':2,"
                + "'video_url':'{base}/video.mp4'," + JSON_AD + "}"));
        // action_type 2 gets a different default call-to-action label than action_type 0.
        assertEquals("查看详情", ad.getCallToAction());
        assertTrue(ad.getMeidaView() instanceof ExchangeMediaView);
        FrameLayout view = new FrameLayout(app);
        Button button = new Button(app);
        view.addView(button);
        ad.registerViewForInteraction(view, Collections.singletonList(button), this);
        show(view);
        clickTwice(button, "http://example.com/app");
    }

    @Test
    public void failuresReachListener() throws Exception {
        // Empty inventory: no fill, and nothing is loaded.
        assertNull(loadNative("[]"));
        assertEquals(ExchangeAdError.CODE_NO_FILL, error.getCode());
        // The request URL is pointed at a port that was just freed, so the request fails as a
        // network error.
        try (ServerSocket socket = new ServerSocket(0)) {
            RequestConfig.setUrl("http://127.0.0.1:" + socket.getLocalPort() + "/bid");
        }
        // null keeps that request URL and starts no new server.
        assertNull(loadNative(null));
        assertEquals(ExchangeAdError.CODE_NETWORK_ERROR, error.getCode());
        // A data field that is a string rather than an object ends as no fill.
        assertNull(loadNative(jsonAd("'not json'")));
        assertEquals(ExchangeAdError.CODE_NO_FILL, error.getCode());
        // HTML markup is not native JSON, so the feed ad fails as no fill.
        assertNull(loadFeed(markupAd("<html></html>")));
        assertEquals(ExchangeAdError.CODE_NO_FILL, error.getCode());
    }

    @Test
    public void everyFailureLetsTheSameAdLoadAgain() throws Exception {
        // Answers every request with status 200 and the 4-byte body oops, which is not JSON.
        HttpServer notJson = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        notJson.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("oops".getBytes());
            ex.close();
        });
        notJson.start();
        ExchangeNativeAd nativeAd = new ExchangeNativeAd(app);
        ExchangeFeedAd feed = new ExchangeFeedAd(app);
        nativeAd.setListener(this);
        feed.setListener(this);
        // Each ad object meets three failures and then two good loads, so a failure must not stop
        // the same instance from loading again.
        for (Runnable ad : new Runnable[]{nativeAd::load, feed::load}) {
            // The three failing cases are an html bid with no adm, JSON data that is an empty
            // string, and a response that is not JSON; each ends as no fill.
            for (String inventory : new String[]{q("[{'format':'native','price':1,'type':'html'}]"), jsonAd("''"), null}) {
                if (inventory == null) {
                    // Only the third case sends the request to the non-JSON server.
                    RequestConfig.setUrl("http://127.0.0.1:" + notJson.getAddress().getPort() + "/bid");
                }
                assertNull(load(inventory, ad));
                assertEquals(ExchangeAdError.CODE_NO_FILL, error.getCode());
            }
            // A JSON ad without image or click URLs still loads; a rating that is no number is 0.
            assertNotNull(load(jsonAd("{'ad_type':1,'title':'T'}"), ad));
            Object rated = load(markupAd(q("{'native':{'link':{'url':'x'},'assets':[{'data':{'type':3,'text':'high'}}]}}")), ad);
            assertEquals(0, rated instanceof ExchangeFeedAd.FeedAdData ? ((ExchangeFeedAd.FeedAdData) rated).getRating()
                    : ((ExchangeNativeAd.NativeAdData) rated).getRating(), 0);
        }
        notJson.stop(0);
    }

    @Test
    public void aListenerClearedBeforeTheResultArrivesHearsNothing() throws Exception {
        server = TestExchange.start(markupAd(MARKUP));
        ExchangeNativeAd ad = new ExchangeNativeAd(app);
        ad.setListener(this);
        ad.load();
        // Waits in 20 ms steps, at most 500 times, while the main looper has nothing queued, so
        // the loop ends once work has been posted to it.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        // The listener is cleared after work is queued but before it runs; once the looper is
        // drained, loaded must still be null.
        ad.setListener(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(loaded);
    }
}
