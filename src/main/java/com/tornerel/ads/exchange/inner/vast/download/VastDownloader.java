package com.tornerel.ads.exchange.inner.vast.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Downloads a VAST media file into the app's cache folder on a background thread.
 */
public class VastDownloader {

    /**
     * Saves url into getCacheFile(context, url); an existing file counts as done. The listener is
     * called on the main looper with true on success and false on any failure.
     */
    public static void download(final Context context, final String url,
                                final VastDownloadListener listener) {
        if (TextUtils.isEmpty(url)) {
            notifyComplete(listener, false);
            return;
        }
        // Each call gets its own thread; two calls for one URL may both download.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = getCacheFile(context, url);
                // An existing file counts as done without checking its content; save only ever
                // renames a whole download into place.
                notifyComplete(listener, file.exists() || save(url, file));
            }
        }).start();
    }

    /**
     * The cache file for url, named by the MD5 of the URL.
     */
    public static File getCacheFile(Context context, String url) {
        String name;
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            // %032x pads to 32 hex digits, because BigInteger drops leading zero bytes.
            name = String.format("%032x", new BigInteger(1, md5));
        } catch (Exception e) {
            // Falls back to the string hash when MD5 is unavailable; different URLs may then share
            // a file.
            name = Integer.toHexString(url.hashCode());
        }
        return new File(context.getCacheDir(), name);
    }

    /**
     * Downloads into a temp file next to file, then renames it, so a broken download never
     * counts as done.
     */
    private static boolean save(String url, File file) {
        File temp = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 10 s to connect; the 30 s read timeout applies to each blocking read, not the whole
            // download.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            // Any status but 200 fails, including 206 and 204.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // Created in the cache folder itself, so renameTo stays on one file system.
            temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // A failed rename still counts if the file exists, for example when another thread
            // finished the same URL first.
            return temp.renameTo(file) || file.exists();
        } catch (Exception e) {
            return false;
        } finally {
            if (temp != null) {
                // Clears a partial download; after a successful rename the temp path is gone and
                // this does nothing.
                temp.delete();
            }
        }
    }

    private static void notifyComplete(final VastDownloadListener listener, final boolean result) {
        if (listener == null) {
            return;
        }
        // Even the empty-URL failure is posted, so the listener is never called from inside
        // download.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(result);
            }
        });
    }

    public interface VastDownloadListener {
        void onComplete(boolean result);
    }
}
