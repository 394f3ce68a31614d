package com.tornerel.ads.exchange.inner;

/**
 * The orientation an interstitial asks for; UNDEFINED leaves it free.
 */
public enum Orientation {
    PORTRAIT,
    LANDSCAPE,
    /**
     * OrientationLocker leaves the requested orientation untouched for this value.
     */
    UNDEFINED
}
