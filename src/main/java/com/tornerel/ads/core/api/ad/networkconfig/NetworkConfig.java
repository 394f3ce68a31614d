package com.tornerel.ads.core.api.ad.networkconfig;

/**
 * Base of the mediation network configs.
 */
public abstract class NetworkConfig {
}
