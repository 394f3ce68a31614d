/*
 * Robolectric tests for the HTML interstitial. Each test calls InterstitialActivity's static start
 * helper, takes back the Intent it fired, and drives that Intent through an ActivityController. It
 * then inspects the view tree the activity built. setUp registers a listener on the HtmlAdManager
 * instance that appends to events, so each test can check the order of the shown and closed
 * callbacks. The tests cover the layout and the orientation lock, link taps, the close button,
 * empty or null HTML, and taps that arrive before the page has finished.
 */
package com.tornerel.ads.exchange.inner.interstitial.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tornerel.ads.exchange.DspMob;
import com.tornerel.ads.exchange.inner.Orientation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InterstitialActivityTest {
    /**
     * One link, so the click test has a known URL to expect as the data of the browser Intent.
     */
    private static final String HTML = "<a href='https://example.com/go'>Go</a>";

    /**
     * JUnit makes a new test instance for every test method, so this list starts empty in each
     * test.
     */
    private final List<String> events = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DspMob.init(app, "tag-1", "unit-1");
        // Set before any activity is built, so the onShown callback fired during setup() is
        // recorded.
        HtmlAdManager.getInstance().setAdListener(new HtmlAd.HtmlAdListener() {
            @Override
            public void onShown() {
                events.add("shown");
            }

            @Override
            public void onClosed() {
                events.add("closed");
            }
        });
    }

    /**
     * Robolectric records started activities instead of launching them, so the Intent is read back
     * with getNextStartedActivity and handed to buildActivity. The returned controller has run no
     * lifecycle step yet, and each caller chooses create() or setup().
     */
    private ActivityController<InterstitialActivity> start(String html, Orientation orientation) {
        InterstitialActivity.start(app, html, orientation);
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(InterstitialActivity.class, intent);
    }

    /**
     * The tests rely on this layout: a single FrameLayout under the content view, with the ad
     * WebView at index 0 and the close ImageView at index 1.
     */
    private FrameLayout root(InterstitialActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (FrameLayout) content.getChildAt(0);
    }

    @Test
    public void showsTheHtmlFullScreenLockedToTheOrientationAsked() {
        InterstitialActivity activity = start(HTML, Orientation.LANDSCAPE).setup().get();

        FrameLayout root = root(activity);
        assertEquals(Color.BLACK, ((ColorDrawable) root.getBackground()).getColor());
        HtmlAd ad = (HtmlAd) root.getChildAt(0);
        // The HTML must reach the WebView through loadDataWithBaseURL with its text unchanged.
        assertEquals(HTML, shadowOf(ad).getLastLoadDataWithBaseURL().data);
        FrameLayout.LayoutParams adLp = (FrameLayout.LayoutParams) ad.getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, adLp.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, adLp.height);
        assertEquals(Gravity.CENTER, adLp.gravity);
        FrameLayout.LayoutParams closeLp = (FrameLayout.LayoutParams) root.getChildAt(1).getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.LEFT, closeLp.gravity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Exactly one shown event and no closed event while the activity is still open.
        assertEquals(List.of("shown"), events);
    }

    @Test
    public void aLinkTappedOpensTheBrowserAndTheCloseButtonCloses() {
        ActivityController<InterstitialActivity> controller = start(HTML, Orientation.PORTRAIT).setup();
        HtmlAd ad = (HtmlAd) root(controller.get()).getChildAt(0);
        WebViewClient client = shadowOf(ad).getWebViewClient();
        // Navigations count as clicks only after the page has finished loading, so onPageFinished
        // is called by hand first. The last test checks the opposite case.
        client.onPageFinished(ad, "about:blank");

        // True means the WebView does not load the URL itself. The link is sent instead as an
        // ACTION_VIEW Intent, which is read back next.
        assertTrue(client.shouldOverrideUrlLoading(ad, "https://example.com/go"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/go", opened.getDataString());

        ImageView close = (ImageView) root(controller.get()).getChildAt(1);
        close.performClick();
        assertTrue(controller.get().isFinishing());
        // Events are checked only after the full teardown, so a closed callback counts whether it
        // is sent on the click or on destroy.
        controller.pause().stop().destroy();
        assertEquals(List.of("shown", "closed"), events);
    }

    @Test
    public void emptyOrMissingHtmlFinishesAtOnce() {
        // Both an empty string and null are tried. Only create() is run, because the activity is
        // expected to finish inside onCreate.
        for (String html : new String[]{"", null}) {
            ActivityController<InterstitialActivity> controller = start(html, Orientation.LANDSCAPE).create();
            assertTrue(controller.get().isFinishing());
            // Destroying each controller stops the first activity from outliving its loop pass.
            controller.destroy();
        }
        // An activity that finishes at once must report neither shown nor closed.
        assertTrue(events.isEmpty());
    }

    @Test
    public void aNavigationBeforeThePageFinishedIsNoClick() {
        ActivityController<InterstitialActivity> controller = start(HTML, Orientation.LANDSCAPE).setup();
        HtmlAd ad = (HtmlAd) root(controller.get()).getChildAt(0);

        // False lets the WebView load the URL itself. No browser Intent may be sent.
        assertFalse(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "https://example.com/go"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void undefinedOrientationLeavesItFree() {
        InterstitialActivity activity = start(HTML, Orientation.UNDEFINED).setup().get();

        // Orientation.UNDEFINED maps to SCREEN_ORIENTATION_UNSPECIFIED, so the activity does not
        // lock the screen.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(List.of("shown"), events);
    }
}
