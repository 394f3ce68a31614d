package com.tornerel.ads.exchange.helper;

import com.tornerel.ads.exchange.ExchangeAdError;

public class ErrorCodeMapper {

    /**
     * 204 is the exchange's no fill; any other code, -1 (no answer) included, is a network error.
     */
    public static ExchangeAdError toError(int code) {
        if (code == 204) {
            return ExchangeAdError.noFill("No Fill");
        }
        // The code goes into the message, e.g. 500 gives "Network Error, code: 500".
        return ExchangeAdError.networkError("Network Error, code: " + code);
    }
}
