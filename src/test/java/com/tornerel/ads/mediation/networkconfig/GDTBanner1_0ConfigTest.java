/*
 * Checks the refresh-interval rule of the GDTBanner1_0Config builder. Values of 0, and from 30 to
 * 120 inclusive, are kept. Any other value leaves the earlier one: 29 on a fresh builder gives 30,
 * and 60 followed by 121 gives 60.
 */
package com.tornerel.ads.mediation.networkconfig;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GDTBanner1_0ConfigTest {

    @Test
    public void refreshIntervalTakesZeroOrThirtyToOneHundredTwentyAndKeepsTheEarlierValueOtherwise() {
        assertEquals(0, GDTBanner1_0Config.Builder().setRefreshInterval(0).build().getBannerRefreshInterval());
        assertEquals(30, GDTBanner1_0Config.Builder().setRefreshInterval(30).build().getBannerRefreshInterval());
        assertEquals(120, GDTBanner1_0Config.Builder().setRefreshInterval(120).build().getBannerRefreshInterval());
        assertEquals(30, GDTBanner1_0Config.Builder().setRefreshInterval(29).build().getBannerRefreshInterval());
        assertEquals(60, GDTBanner1_0Config.Builder().setRefreshInterval(60).setRefreshInterval(121)
                .build().getBannerRefreshInterval());
    }
}
