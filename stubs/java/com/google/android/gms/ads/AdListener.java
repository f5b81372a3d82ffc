// Stand-in for the Google Mobile Ads SDK (play-services-ads is not served): ad view callbacks.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdImpression() {}

    public void onAdClosed() {}

    public void onAdFailedToLoad(LoadAdError error) {}
}
