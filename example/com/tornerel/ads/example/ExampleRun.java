/*
 * Drives the example app end to end inside a JUnit test. The test starts the exchange server on
 * the inventory file and launches the activity with the server's URL. It then works in rounds:
 * settle, tap, settle, end the videos and close the ads, and settle again. settle plays the
 * device's part and keeps the list of activity controllers current, while views searches the
 * windows of those controllers. handled is shared by every settle call, so each WebView and
 * VideoView gets its page-finished or prepared event only once across the run.
 */
package com.tornerel.ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.tornerel.ads.exchange.ExchangeMediaView;
import com.tornerel.ads.exchange.R;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ExchangeServer;

/**
 * Runs ExampleActivity under Robolectric, the host here, against the stand-in exchange serving
 * example/exchange/inventory.json. It plays the device's and the user's part: it starts the
 * activities the SDK asks for, finishes loading pages, plays videos to their end, taps each ad
 * and closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * Holds every activity built so far, the example's first and then each one the SDK starts;
     * finishing activities stay in the list, but views skips them.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /**
     * WebViews and VideoViews that have already had their one onPageFinished or onPrepared call;
     * add returns false for a view seen before.
     */
    private final Set<View> handled = new HashSet<>();

    @Test
    public void run() throws Exception {
        // try-with-resources closes the server when the run ends or throws.
        try (ExchangeServer server = ExchangeServer.start(Paths.get("example/exchange/inventory.json"))) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class);
            intent.putExtra("exchange_url", server.url());
            controllers.add(Robolectric.buildActivity(ExampleActivity.class, intent).setup());
            settle();

            System.out.println("-- the user taps each ad");
            for (View view : views(View.class)) {
                // A WebView gets its tap as a link that its client is asked to load.
                if (view instanceof WebView) {
                    shadowOf((WebView) view).getWebViewClient()
                            .shouldOverrideUrlLoading((WebView) view, "https://example.com/link");
                } else if (view.hasOnClickListeners() && !(view instanceof ImageView)
                        && !(view instanceof TextView) && !(view instanceof ExchangeMediaView)
                        && view.getId() != R.id.splash_skip) {
                    // Text views (which include the media view's mute, play and replay buttons),
                    // media views and image views are left out here; image views with listeners
                    // are pressed in the closing round below.
                    view.performClick();
                }
            }
            // Skip buttons are pressed only after every ad tap above, so the splash is tapped
            // before it is skipped.
            for (View skip : views(View.class)) {
                if (skip.getId() == R.id.splash_skip) {
                    skip.performClick();
                }
            }
            settle();

            System.out.println("-- the videos end, the user closes each ad");
            for (VideoView video : views(VideoView.class)) {
                // A null player is passed; ExchangeMediaView's completion listener ignores its
                // argument and runs the completion path.
                shadowOf(video).getOnCompletionListener().onCompletion(null);
            }
            for (View view : views(View.class)) {
                // Only shown image views with click listeners are pressed, as the closing taps.
                if (view.isShown() && view instanceof ImageView && view.hasOnClickListeners()) {
                    view.performClick();
                }
            }
            settle();
        }
    }

    /**
     * Runs the main looper until nothing new happens for two seconds: starts the activities the
     * SDK started and destroys those that finished, tells of opened links, finishes loading pages
     * and starts videos.
     */
    private void settle() throws Exception {
        // The loop ends once 1500 ms pass with no new event; each started activity, opened link,
        // finished page or prepared video resets the clock.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 1500) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ActivityController<? extends Activity> controller : controllers) {
                // An activity that called finish is taken through pause, stop and destroy; the
                // isDestroyed check keeps it from being destroyed twice.
                if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                    controller.pause().stop().destroy();
                }
            }
            // At most one started intent is taken per pass; any others wait for the following
            // passes.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                // VIEW intents are links opened outside the app and are only printed; any other
                // intent names an activity class, which is built and set up.
                if (Intent.ACTION_VIEW.equals(started.getAction())) {
                    System.out.println("   (opened " + started.getDataString() + ")");
                } else {
                    Class<? extends Activity> type = Class.forName(started.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    controllers.add(Robolectric.buildActivity(type, started).setup());
                }
                quietSince = System.currentTimeMillis();
            }
            for (WebView web : views(WebView.class)) {
                if (handled.add(web)) {
                    shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
                    quietSince = System.currentTimeMillis();
                }
            }
            for (VideoView video : views(VideoView.class)) {
                if (handled.add(video) && shadowOf(video).getOnPreparedListener() != null) {
                    // Preparing with a null player leaves ExchangeMediaView with no player, so
                    // applyVolume skips setVolume, and with autoplay the video starts.
                    shadowOf(video).getOnPreparedListener().onPrepared(null);
                    quietSince = System.currentTimeMillis();
                }
            }
            // The 20 ms pause gives the server and other background threads time to answer before
            // the next pass.
            Thread.sleep(20);
        }
    }

    /**
     * Gathers views of the given type, depth first, from the window of every controller whose
     * activity is not finishing, in controller order.
     */
    private <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : controllers) {
            if (!controller.get().isFinishing()) {
                collect(controller.get().getWindow().getDecorView(), type, found);
            }
        }
        return found;
    }

    /**
     * Adds the view itself before its children, so a parent comes ahead of the views it holds.
     */
    private <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
