/*
 * Each public method chooses the impression's format entry and passes it to build as alternating
 * key and value arguments. build wraps them in a single imp with tag, floor and ad unit, adds
 * device and app details from the Context, and serializes the request. put swallows JSONException
 * and returns its object, so nested objects are built inline.
 */
package com.tornerel.ads.exchange.rtb.request;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.tornerel.ads.exchange.AdSize;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the OpenRTB bid request of each ad format as JSON text.
 */
public class AdRequestFactory {

    public static String createBannerRequest(Context context, String tagId, String adUnitId,
                                             float bidFloor, AdSize adSize) {
        return build(context, tagId, adUnitId, bidFloor, "banner",
                size(adSize.getWidth(), adSize.getHeight()));
    }

    public static String createNativeRequest(Context context, String tagId, String adUnitId,
                                             float bidFloor) {
        return build(context, tagId, adUnitId, bidFloor, "native", put(new JSONObject(), "ver", "1.2"));
    }

    public static String createRewardedVideoRequest(Context context, String tagId,
                                                    String adUnitId, float bidFloor) {
        JSONObject video = new JSONObject();
        put(video, "mimes", new JSONArray().put("video/mp4"));
        put(video, "ext", put(new JSONObject(), "rewarded", 1));
        return build(context, tagId, adUnitId, bidFloor, "video", video);
    }

    /**
     * The splash: a full-screen banner of the display's size.
     */
    public static String create(Context context, String tagId, String adUnitId, float bidFloor) {
        // The display size in pixels fills the banner, and the extra "instl": 1 pair flags the
        // impression as interstitial. A 1080 x 2340 screen gives banner {"w":1080,"h":2340}.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return build(context, tagId, adUnitId, bidFloor, "banner",
                size(metrics.widthPixels, metrics.heightPixels), "instl", 1);
    }

    private static JSONObject size(int width, int height) {
        return put(put(new JSONObject(), "w", width), "h", height);
    }

    private static String build(Context context, String tagId, String adUnitId, float bidFloor,
                                Object... format) {
        JSONObject imp = new JSONObject();
        // The id is fixed at "1" because the request holds exactly one imp.
        put(imp, "id", "1");
        put(imp, "tagid", tagId);
        // Widening the float keeps its binary error, so a floor of 0.1f is sent as
        // 0.10000000149011612.
        put(imp, "bidfloor", (double) bidFloor);
        put(imp, "ext", put(new JSONObject(), "adunitid", adUnitId));
        // format must hold an even count of entries with a String at each even index; an odd count
        // runs past the array.
        for (int i = 0; i < format.length; i += 2) {
            put(imp, (String) format[i], format[i + 1]);
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        JSONObject device = new JSONObject();
        put(device, "os", "android");
        put(device, "osv", Build.VERSION.RELEASE);
        put(device, "make", Build.MANUFACTURER);
        put(device, "model", Build.MODEL);
        put(device, "w", metrics.widthPixels);
        put(device, "h", metrics.heightPixels);
        put(device, "language", Locale.getDefault().getLanguage());

        JSONObject request = new JSONObject();
        // A fresh random UUID gives every request its own id.
        put(request, "id", UUID.randomUUID().toString());
        put(request, "imp", new JSONArray().put(imp));
        put(request, "app", put(new JSONObject(), "bundle", context.getPackageName()));
        put(request, "device", device);
        return request.toString();
    }

    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // only thrown for non-finite numbers, which no caller passes
        }
        return json;
    }
}
