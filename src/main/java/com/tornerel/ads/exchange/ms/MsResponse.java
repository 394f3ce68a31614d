/*
 * Read-only view of a JSON ad object that parse reads once. Each getter looks up its key on demand
 * with the opt methods, so a missing key yields a default ("" for strings, 0 for numbers, null for
 * arrays) instead of throwing.
 */
package com.tornerel.ads.exchange.ms;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON ad that a "json" bid carries in its nurl.
 */
public class MsResponse {
    private JSONObject json;

    /**
     * Private, so parse is the only way in and json is never null.
     */
    private MsResponse(JSONObject json) {
        this.json = json;
    }

    /**
     * Returns null when the text is not a JSON object.
     */
    public static MsResponse parse(String text) {
        if (text == null) {
            return null;
        }
        // Text that is valid JSON but not an object, such as "[1]", also throws and gives null.
        try {
            return new MsResponse(new JSONObject(text));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 1 image, 2 video.
     */
    public int getAdType() {
        // A missing ad_type reads as 0, which matches neither type.
        return json.optInt("ad_type");
    }

    /**
     * 0 open, 1 an app to open or download, anything else a details page.
     */
    public int getActionType() {
        return json.optInt("action_type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getCallToAction() {
        return json.optString("call_to_action");
    }

    public String getIconUrl() {
        return json.optString("icon_url");
    }

    public String getAppName() {
        return json.optString("app_name");
    }

    public String getPackageName() {
        return json.optString("package_name");
    }

    public double getRating() {
        return json.optDouble("rating", 0);
    }

    public String getDownloadCount() {
        return json.optString("download_count");
    }

    public String getVideoUrl() {
        return json.optString("video_url");
    }

    /**
     * UrlUtil.parseUrls turns a missing array, returned here as null, into an empty list.
     */
    public JSONArray getImageUrls() {
        return json.optJSONArray("image_urls");
    }

    public JSONArray getClickUrls() {
        return json.optJSONArray("click_urls");
    }

    public JSONArray getClickTrackers() {
        return json.optJSONArray("click_trackers");
    }

    public JSONArray getImpressionTrackers() {
        return json.optJSONArray("impression_trackers");
    }

    public JSONArray getCloseTrackers() {
        return json.optJSONArray("close_trackers");
    }
}
