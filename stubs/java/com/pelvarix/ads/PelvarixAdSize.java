// Stand-in for the Pelvarix ad SDK (not served by any registry): it serves no ad. Every load
// reports NO_FILL to the listener on the main thread.
package com.pelvarix.ads;

public class PelvarixAdSize {
    public static final PelvarixAdSize BANNER = new PelvarixAdSize(320, 50);
    public static final PelvarixAdSize IAB_BANNER = new PelvarixAdSize(468, 60);
    public static final PelvarixAdSize IAB_LEADERBOARD = new PelvarixAdSize(728, 90);
    public static final PelvarixAdSize IAB_MRECT = new PelvarixAdSize(300, 250);
    public static final PelvarixAdSize SMART_BANNER = new PelvarixAdSize(-1, -2);

    private final int width;
    private final int height;

    public PelvarixAdSize(int width, int height) {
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
