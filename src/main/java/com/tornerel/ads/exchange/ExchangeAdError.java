/*
 * Describes why an ad failed, with a code and a message. The constructor is private, so errors
 * come only from the three factories, which fix the code: noFill gives 1, networkError gives 2 and
 * internalError gives 3.
 */
package com.tornerel.ads.exchange;

public class ExchangeAdError {
    public static final int CODE_NO_FILL = 1;
    public static final int CODE_NETWORK_ERROR = 2;
    public static final int CODE_INTERNAL_ERROR = 3;

    private int code;
    private String message;

    private ExchangeAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static ExchangeAdError noFill(String message) {
        return new ExchangeAdError(CODE_NO_FILL, message);
    }

    public static ExchangeAdError networkError(String message) {
        return new ExchangeAdError(CODE_NETWORK_ERROR, message);
    }

    public static ExchangeAdError internalError(String message) {
        return new ExchangeAdError(CODE_INTERNAL_ERROR, message);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
