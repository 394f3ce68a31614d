/*
 * Carries a banner refresh interval in seconds, built through a nested builder whose setter keeps
 * only 0 or values in [30,120], and otherwise logs an error and keeps the earlier value.
 */
package com.tornerel.ads.mediation.networkconfig;

import com.tornerel.ads.core.api.ad.networkconfig.NetworkConfig;
import com.tornerel.ads.core.api.utils.LogUtil;

public class GDTBanner1_0Config extends NetworkConfig {
    protected static String TAG = GDTBanner1_0Config.class.getSimpleName();

    private Builder mBuilder;

    public static Builder Builder() {
        return new Builder();
    }

    private GDTBanner1_0Config(Builder builder) {
        mBuilder = builder;
    }

    /**
     * Reads the builder's field through the stored reference, so setter calls made on the same
     * builder after build() still change this result.
     */
    public int getBannerRefreshInterval() {
        return mBuilder.mRefreshInterval;
    }

    public static int getDefaultBannerRefreshInterval() {
        return 30;
    }

    public static class Builder {
        private int mRefreshInterval = 30; // 默认广告刷新间隔 30 秒

        protected Builder() {
        }

        @Deprecated
        public Builder setRefreshInterval(int second) {
            LogUtil.d(TAG, "setRefreshInterval: " + second + "s");
            // For example, 45 is stored, while 15 or 121 leave the earlier value in place, which
            // starts at 30.
            if (second == 0 || (second >= 30 && second <= 120)) {
                mRefreshInterval = second;
            } else {
                LogUtil.e(TAG, "setRefreshInterval Must = 0 Or In [30,120]");
            }
            return this;
        }

        public GDTBanner1_0Config build() {
            return new GDTBanner1_0Config(this);
        }
    }
}
