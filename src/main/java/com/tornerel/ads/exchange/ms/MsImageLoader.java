/*
 * Downloads an image synchronously with 10 second connect and read timeouts and decodes it,
 * returning null on failure. AdInfoView calls it from a worker thread.
 */
package com.tornerel.ads.exchange.ms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tornerel.ads.exchange.util.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MsImageLoader {

    /**
     * Downloads and decodes an image; blocks, so callers run it off the main thread. Null on any
     * failure.
     */
    public static Bitmap loadBitmap(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null for data it cannot decode, so a bad image and a
                // network error look the same to callers.
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Logger.log("MsImageLoader", "load " + url + " failed: " + e);
            return null;
        }
    }
}
