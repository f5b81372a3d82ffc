// Stand-in for the Google Mobile Ads SDK mediation API (play-services-ads is not served): the
// interfaces a mediation adapter implements and the callbacks it reports to. Nothing here loads
// adapters or serves ads.
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

public interface MediationInterstitialAdapter extends MediationAdapter {
    void requestInterstitialAd(Context context, MediationInterstitialListener listener, Bundle serverParameters,
                               MediationAdRequest mediationAdRequest, Bundle mediationExtras);

    void showInterstitial();
}
