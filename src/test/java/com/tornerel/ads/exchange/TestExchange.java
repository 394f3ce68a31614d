package com.tornerel.ads.exchange;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.tornerel.ads.exchange.rtb.request.RequestConfig;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.ExchangeServer;

/**
 * Test support: starts the stand-in exchange on an inventory, with an image, a video file and
 * any other files beside it, and sets the SDK up against it, as an app would.
 */
public final class TestExchange {
    private TestExchange() {
    }

    /**
     * files: name, content pairs written beside the inventory (image.png and video.mp4 are
     * always there).
     */
    public static ExchangeServer start(String inventory, String... files) throws Exception {
        // Every file goes into this folder because the server serves GETs from the folder that
        // holds the inventory, so each file is reachable as url() + "/" + its name.
        Path folder = Files.createTempDirectory("exchange");
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(folder.resolve("image.png"), png.toByteArray());
        Files.write(folder.resolve("video.mp4"), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // The files array must hold name, content pairs: an odd count throws
        // ArrayIndexOutOfBoundsException on the last name. A pair named image.png or video.mp4
        // replaces the default file.
        for (int i = 0; i < files.length; i += 2) {
            Files.writeString(folder.resolve(files[i]), files[i + 1]);
        }
        // Written after the extra files, so a pair named inventory.json is overwritten by the
        // inventory.
        Files.writeString(folder.resolve("inventory.json"), inventory);
        ExchangeServer server = ExchangeServer.start(folder.resolve("inventory.json"));
        DspMob.init(RuntimeEnvironment.getApplication(), "tag-1", "unit-1");
        // Bid requests from the SDK go to the server's /bid path, which answers POSTs from the
        // inventory.
        RequestConfig.setUrl(server.url() + "/bid");
        return server;
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at most.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit is wall-clock time, so the time spent in idle() counts too. A condition that
        // already holds returns at once, without running the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the tasks posted to the main thread, then sleeps so the server threads and any
            // background loads can move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the exchange has recorded a GET that starts with the path.
     */
    public static void waitForRequest(ExchangeServer server, String path) throws InterruptedException {
        // Matches by prefix on the recorded path and query. Files served from the folder are never
        // recorded, so they cannot be waited for here.
        waitFor(() -> server.requests().stream().anyMatch(r -> r.startsWith(path)));
    }
}
