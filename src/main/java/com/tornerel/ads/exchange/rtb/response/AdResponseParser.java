/*
 * Turns a bid response into a BidResponse by parsing every seatbid entry with SeatBid.parse. Any
 * malformed seat or bid aborts the whole parse with JSONException.
 */
package com.tornerel.ads.exchange.rtb.response;

import com.tornerel.ads.exchange.rtb.response.bid.SeatBid;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdResponseParser {

    /**
     * Reads the bid response; a response without seatbid throws JSONException.
     */
    public static BidResponse parse(JSONObject json) throws JSONException {
        JSONArray seatBids = json.getJSONArray("seatbid");
        List<SeatBid> seats = new ArrayList<>();
        for (int i = 0; i < seatBids.length(); i++) {
            seats.add(SeatBid.parse(seatBids.getJSONObject(i)));
        }
        return new BidResponse(seats);
    }
}
