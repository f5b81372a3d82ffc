// Stand-in for the Google Mobile Ads SDK mediation API (play-services-ads is not served): the
// interfaces a mediation adapter implements and the callbacks it reports to. Nothing here loads
// adapters or serves ads.
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdSize;

public interface MediationBannerAdapter extends MediationAdapter {
    void requestBannerAd(Context context, MediationBannerListener listener, Bundle serverParameters,
                         AdSize adSize, MediationAdRequest mediationAdRequest, Bundle mediationExtras);

    View getBannerView();
}
