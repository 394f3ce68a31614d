package com.tornerel.ads.exchange.rtb.response.bid;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One bid: its markup (adm) and its win notice URL (nurl), which carries the content type.
 */
public class AdResponseItem {
    private String adm;
    private String nurl;

    public AdResponseItem(JSONObject json) {
        // optString gives "" for missing fields, so both getters return "" rather than null.
        adm = json.optString("adm");
        nurl = json.optString("nurl");
    }

    public String getAdm() {
        return adm;
    }

    public String getNurl() {
        return nurl;
    }

    /**
     * Passes when either field is non-empty, so a bid with only a nurl is accepted.
     */
    public void validate() throws JSONException {
        if (TextUtils.isEmpty(adm) && TextUtils.isEmpty(nurl)) {
            throw new JSONException("Bid has neither adm nor nurl");
        }
    }
}
