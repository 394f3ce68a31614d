package com.tornerel.ads.exchange.inner.vast.util;

import com.tornerel.ads.exchange.inner.vast.model.VastAd;
import com.tornerel.ads.exchange.ms.MsResponse;

import java.util.ArrayList;

import org.json.JSONArray;

public class UrlUtil {

    /**
     * The URLs of a JSON list; empty for null.
     */
    public static ArrayList<String> parseUrls(JSONArray array) {
        // Every index gives one entry, so the list keeps the array's length.
        ArrayList<String> urls = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                urls.add(array.optString(i));
            }
        }
        return urls;
    }

    /**
     * The video of a JSON ad as a VastAd: video_url is its media file, the first click URL its
     * click-through.
     */
    public static VastAd toVastAd(MsResponse response) {
        if (response == null) {
            return null;
        }
        // Trackers stay empty. A missing video_url gives an empty media file URL rather than null.
        VastAd vastAd = new VastAd();
        vastAd.setMediaFileUrl(response.getVideoUrl());
        ArrayList<String> clickUrls = parseUrls(response.getClickUrls());
        if (!clickUrls.isEmpty()) {
            vastAd.setClickThroughUrl(clickUrls.get(0));
        }
        return vastAd;
    }
}
