// Stand-in for the Google Mobile Ads SDK mediation API (play-services-ads is not served): the
// interfaces a mediation adapter implements and the callbacks it reports to. Nothing here loads
// adapters or serves ads.
package com.google.android.gms.ads.mediation;

import java.util.Date;
import java.util.Set;

public interface MediationAdRequest {
    Date getBirthday();

    Set<String> getKeywords();
}
