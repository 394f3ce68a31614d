/*
 * Plain data holder for one parsed VAST ad, filled by VastParser and completed by
 * VastWrapperLoader. The URLs are set through setters. The tracker and media lists are returned
 * live by their getters, so the parser and the loader add entries to them in place.
 */
package com.tornerel.ads.exchange.inner.vast.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One VAST ad, either an inline ad or a wrapper. The tracker lists are never null.
 */
public class VastAd {
    /**
     * The parser sets this to the first mp4 or 3gpp file, and the loader may replace it with its
     * best-fitting choice. The loader drops the ad when it stays empty.
     */
    private String mediaFileUrl;
    private String clickThroughUrl;
    /**
     * Non-empty only for a wrapper; the loader fetches this URI as the next document.
     */
    private String vastAdTagUri;

    /**
     * The loader appends each wrapper's trackers to the inline ad's lists without removing
     * duplicates.
     */
    private List<String> clickTrackers = new ArrayList<>();
    private List<String> impressionTrackers = new ArrayList<>();
    private List<String> startTrackers = new ArrayList<>();
    private List<String> completeTrackers = new ArrayList<>();
    private List<MediaFile> mediaFiles = new ArrayList<>();

    public String getMediaFileUrl() {
        return mediaFileUrl;
    }

    public void setMediaFileUrl(String mediaFileUrl) {
        this.mediaFileUrl = mediaFileUrl;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public void setClickThroughUrl(String clickThroughUrl) {
        this.clickThroughUrl = clickThroughUrl;
    }

    /**
     * The wrapper's VASTAdTagURI, or null for an inline ad.
     */
    public String getVastAdTagUri() {
        return vastAdTagUri;
    }

    public void setVastAdTagUri(String vastAdTagUri) {
        this.vastAdTagUri = vastAdTagUri;
    }

    public List<String> getClickTrackers() {
        return clickTrackers;
    }

    public List<String> getImpressionTrackers() {
        return impressionTrackers;
    }

    public List<String> getStartTrackers() {
        return startTrackers;
    }

    public List<String> getCompleteTrackers() {
        return completeTrackers;
    }

    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    /**
     * One MediaFile element of an inline ad. Width and height are 0 when missing.
     */
    public static class MediaFile {
        private String url;
        private String type;
        private int width;
        private int height;

        public MediaFile(String url, String type, int width, int height) {
            this.url = url;
            this.type = type;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public String getType() {
            return type;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
