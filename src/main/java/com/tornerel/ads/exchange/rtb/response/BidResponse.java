/*
 * Holds the parsed seats and returns one by index. An out-of-range index raises JSONException, so
 * callers handle it like a malformed response.
 */
package com.tornerel.ads.exchange.rtb.response;

import com.tornerel.ads.exchange.rtb.response.bid.SeatBid;

import java.util.List;

import org.json.JSONException;

public class BidResponse {
    private List<SeatBid> seatBids;

    public BidResponse(List<SeatBid> seatBids) {
        this.seatBids = seatBids;
    }

    public SeatBid getSeatBid(int index) throws JSONException {
        if (index < 0 || index >= seatBids.size()) {
            throw new JSONException("No seatbid at " + index);
        }
        return seatBids.get(index);
    }
}
