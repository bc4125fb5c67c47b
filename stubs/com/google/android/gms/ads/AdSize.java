// Stand-in for Google Mobile Ads (not available): banner sizes.
package com.google.android.gms.ads;

public final class AdSize {
    /** Full width, height chosen by the screen (50dp here). */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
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
