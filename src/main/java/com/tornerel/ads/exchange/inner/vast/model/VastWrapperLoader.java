package com.tornerel.ads.exchange.inner.vast.model;

import android.content.Context;

import com.tornerel.ads.exchange.inner.vast.parser.VastParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Resolves a VAST wrapper chain into its inline ad and picks the media file that best fits the
 * wanted aspect ratio and width. Blocks on the network, so call it on a background thread.
 */
public class VastWrapperLoader {
    /**
     * With 5 wrappers already in the list, the next wrapper returns null instead of being fetched,
     * so at most 5 wrapper documents are followed.
     */
    private static final int MAX_WRAPPER_DEPTH = 5;
    private static final int TIMEOUT_MS = 10000;

    private double aspectRatio;
    private int width;
    private Context context;

    /**
     * aspectRatio is width over height, as chooseMediaFile computes it. width is compared directly
     * with MediaFile widths.
     */
    public VastWrapperLoader(String xml, double aspectRatio, int width, Context context) {
        this.aspectRatio = aspectRatio;
        this.width = width;
        this.context = context;
    }

    /**
     * Parses xml and follows wrappers (at most 5 deep), adding each wrapper's trackers to the
     * inline ad. Returns null when any step fails or no playable video is found.
     */
    public VastAd load(String xml, List<VastAd> wrappers) {
        // wrappers must be a mutable list, normally empty on the first call. It fills as the chain
        // is followed.
        VastAd ad = VastParser.parse(context, xml);
        if (ad == null) {
            return null;
        }

        String tagUri = ad.getVastAdTagUri();
        if (tagUri != null && tagUri.length() > 0) {
            if (wrappers.size() >= MAX_WRAPPER_DEPTH) {
                return null;
            }

            String document = fetch(tagUri);
            if (document == null) {
                return null;
            }

            // The wrapper is added only after its fetch succeeded, so the list holds only wrappers
            // whose tag was followed.
            wrappers.add(ad);
            return load(document, wrappers);
        }

        // Wrapper trackers go after the inline ad's own, outermost wrapper first.
        for (VastAd wrapper : wrappers) {
            ad.getImpressionTrackers().addAll(wrapper.getImpressionTrackers());
            ad.getClickTrackers().addAll(wrapper.getClickTrackers());
            ad.getStartTrackers().addAll(wrapper.getStartTrackers());
            ad.getCompleteTrackers().addAll(wrapper.getCompleteTrackers());
        }

        // A size-based pick overrides the parser's first mp4/3gpp choice. When no file is a sized
        // video, that earlier choice stays.
        VastAd.MediaFile best = chooseMediaFile(ad.getMediaFiles());
        if (best != null) {
            ad.setMediaFileUrl(best.getUrl());
        }

        String mediaFileUrl = ad.getMediaFileUrl();
        if (mediaFileUrl == null || mediaFileUrl.length() == 0) {
            return null;
        }

        return ad;
    }

    /**
     * Among sized video media files, returns the one whose ratio is nearest aspectRatio, ties
     * broken by width nearest the wanted width. Null when there are none.
     */
    private VastAd.MediaFile chooseMediaFile(List<VastAd.MediaFile> mediaFiles) {
        VastAd.MediaFile best = null;
        double bestRatioDiff = 0;
        int bestWidthDiff = 0;

        for (VastAd.MediaFile mediaFile : mediaFiles) {
            String type = mediaFile.getType();
            if (type == null || !type.toLowerCase(Locale.US).startsWith("video/")
                    || mediaFile.getWidth() <= 0 || mediaFile.getHeight() <= 0) {
                continue;
            }

            // Example: a 1280x720 file has ratio 1.777..., so with aspectRatio 1.5 the difference
            // is about 0.278.
            double ratioDiff = Math.abs((double) mediaFile.getWidth() / mediaFile.getHeight()
                    - aspectRatio);
            int widthDiff = Math.abs(mediaFile.getWidth() - width);

            // Strict comparisons keep the earliest file when both differences tie.
            if (best == null || ratioDiff < bestRatioDiff
                    || (ratioDiff == bestRatioDiff && widthDiff < bestWidthDiff)) {
                best = mediaFile;
                bestRatioDiff = ratioDiff;
                bestWidthDiff = widthDiff;
            }
        }

        return best;
    }

    /**
     * GETs url synchronously; returns the body, or null on any failure or a non-200 response.
     */
    private static String fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
                // \\A matches only at the start of input, so next() returns the whole body. An
                // empty body gives "" rather than null.
                return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
        } catch (Exception e) {
            return null;
        }
    }
}
