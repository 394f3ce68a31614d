/*
 * Told when a tracked view becomes visible and again when it hides.
 */
package com.tornerel.ads.exchange;

public interface ImpressionListener {
    void onImpression(boolean success);

    void onHide();
}
