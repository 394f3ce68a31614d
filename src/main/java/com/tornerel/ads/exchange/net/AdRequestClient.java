/*
 * Runs each HTTP call on its own new thread. execute opens the connection, applies timeouts and
 * headers, writes a UTF-8 body when one is given, and reads the response body only for status 200.
 * The outcome reaches the callback as onSuccess with the body, or onFail with the status, where -1
 * stands for any exception.
 */
package com.tornerel.ads.exchange.net;

import com.tornerel.ads.exchange.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Talks to the exchange over HTTP on a background thread; the callback runs on that thread.
 */
public class AdRequestClient {
    private static final String TAG = "AdRequestClient";
    private static final int TIMEOUT = 10 * 1000;

    public interface AdRequestCallback {
        void onSuccess(String body);

        void onFail(int httpCode);
    }

    public static void post(String url, Map<String, String> headers, String body,
                            AdRequestCallback callback) {
        execute("POST", url, headers, body, callback);
    }

    /**
     * A GET, as trackers use it; the callback may be null.
     */
    public static void send(String url, Map<String, String> headers, AdRequestCallback callback) {
        execute("GET", url, headers, null, callback);
    }

    private static void execute(final String method, final String url,
                                final Map<String, String> headers, final String body,
                                final AdRequestCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                String result = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    // setDoOutput must come before getOutputStream, which otherwise throws; GETs
                    // pass a null body and skip this.
                    if (body != null) {
                        connection.setDoOutput(true);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    code = connection.getResponseCode();
                    // Any other status, for example 204 or 404, goes to onFail without its body
                    // being read.
                    if (code == HttpURLConnection.HTTP_OK) {
                        result = read(connection.getInputStream());
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    Logger.log(TAG, method + " " + url + " failed: " + e);
                    // This also replaces a 200 that was already received when reading its body
                    // fails, so the callback sees onFail(-1) rather than onSuccess.
                    code = -1;
                }
                // A null callback makes the call fire-and-forget, so a failure shows up only in
                // the log.
                if (callback != null) {
                    if (code == HttpURLConnection.HTTP_OK) {
                        callback.onSuccess(result);
                    } else {
                        callback.onFail(code);
                    }
                }
            }
        }).start();
    }

    /**
     * Decodes the whole body as UTF-8 whatever charset the response declares. The
     * try-with-resources closes the stream even when reading fails.
     */
    private static String read(InputStream in) throws java.io.IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }
}
