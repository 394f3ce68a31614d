/*
 * One seat of a bid response. parse requires a "bid" array and wraps each entry in an
 * AdResponseItem, and getBid reports a missing index as JSONException.
 */
package com.tornerel.ads.exchange.rtb.response.bid;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeatBid {
    private List<AdResponseItem> bids;

    private SeatBid(List<AdResponseItem> bids) {
        this.bids = bids;
    }

    /**
     * Entries are not validated here; one with neither adm nor nurl is only rejected when
     * AdResponseItem.validate is called.
     */
    public static SeatBid parse(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("bid");
        List<AdResponseItem> bids = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            bids.add(new AdResponseItem(array.getJSONObject(i)));
        }
        return new SeatBid(bids);
    }

    public AdResponseItem getBid(int index) throws JSONException {
        if (index < 0 || index >= bids.size()) {
            throw new JSONException("No bid at " + index);
        }
        return bids.get(index);
    }
}
