/*
 * Told when a registered ad view makes an impression or is clicked.
 */
package com.tornerel.ads.exchange;

public interface InteractionListener {
    void onImpression();

    void onClicked();
}
