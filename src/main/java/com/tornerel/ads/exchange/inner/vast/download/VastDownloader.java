package com.tornerel.ads.exchange.inner.vast.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Downloads a VAST media file into the app's cache folder on a background thread.
 */
public class VastDownloader {
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;

    private VastDownloader() {
    }

    /**
     * Saves url into getCacheFile(context, url). An existing file counts as done. The listener is
     * called on the main looper with true on success and false on any failure.
     */
    public static void download(final Context context, final String url,
                                final VastDownloadListener listener) {
        if (url == null || url.length() == 0) {
            notifyComplete(listener, false);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result;
                try {
                    File file = getCacheFile(context, url);
                    result = file.exists() || save(url, file);
                } catch (Exception e) {
                    result = false;
                }
                notifyComplete(listener, result);
            }
        }).start();
    }

    /**
     * The cache file for url: the MD5 of the URL plus the URL's extension, if any.
     */
    public static File getCacheFile(Context context, String url) {
        return new File(context.getCacheDir(), hash(url) + extension(url));
    }

    /**
     * Downloads into a temp file next to file, then renames it. The temp file is always removed.
     */
    private static boolean save(String url, File file) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        File temp = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            temp = File.createTempFile(file.getName(), ".tmp", dir);

            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            out = null;

            return temp.renameTo(file) || file.exists();
        } catch (Exception e) {
            return false;
        } finally {
            close(out);
            close(in);
            if (temp != null && temp.exists()) {
                temp.delete();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void notifyComplete(final VastDownloadListener listener, final boolean result) {
        if (listener == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(result);
            }
        });
    }

    private static String hash(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(url.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            return Integer.toHexString(url.hashCode());
        }
    }

    /**
     * The extension of the URL's last path segment with its dot, or "" when there is none.
     */
    private static String extension(String url) {
        String path = url;
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }

        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            path = path.substring(scheme + 3);
            int slash = path.indexOf('/');
            path = slash >= 0 ? path.substring(slash) : "";
        }

        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }

        String ext = name.substring(dot + 1);
        if (ext.length() > 5 || !ext.matches("[A-Za-z0-9]+")) {
            return "";
        }
        return "." + ext;
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    public interface VastDownloadListener {
        void onComplete(boolean result);
    }
}
