/*
 * Holds the fixed banner sizes; the single constant is 320 wide and 50 high, read back through the
 * two getters.
 */
package com.tornerel.ads.exchange;

/**
 * A banner's size in dp.
 */
public enum AdSize {
    Banner_320_50(320, 50);

    private final int width;
    private final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
