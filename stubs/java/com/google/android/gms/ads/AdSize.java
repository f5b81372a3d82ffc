// Stand-in for the Google Mobile Ads SDK (play-services-ads is not served): banner sizes in dp.
// A height of 0 means the height is known only once an ad has loaded; FULL_WIDTH (-1) and
// AUTO_HEIGHT (-2) mark a size that follows the screen.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

    private final int widthDp;
    private final int heightDp;

    public AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /** Anchored banners are about a tenth of the width, between 50 and 90 dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        return new AdSize(widthDp, Math.max(50, Math.min(90, widthDp / 10)));
    }

    public static AdSize getCurrentOrientationInlineAdaptiveBannerAdSize(Context context, int widthDp) {
        return new AdSize(widthDp, 0);
    }

    public static AdSize getPortraitInlineAdaptiveBannerAdSize(Context context, int widthDp) {
        return new AdSize(widthDp, 0);
    }

    public static AdSize getInlineAdaptiveBannerAdSize(int widthDp, int maxHeightDp) {
        return new AdSize(widthDp, 0);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }

    public int getWidth() {
        return widthDp;
    }

    public int getHeight() {
        return heightDp;
    }

    public boolean isFullWidth() {
        return widthDp == FULL_WIDTH;
    }

    public boolean isAutoHeight() {
        return heightDp == AUTO_HEIGHT;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AdSize && ((AdSize) other).widthDp == widthDp && ((AdSize) other).heightDp == heightDp;
    }

    @Override
    public int hashCode() {
        return widthDp * 31 + heightDp;
    }
}
