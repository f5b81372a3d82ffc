// Stand-in for the Google Mobile Ads SDK (play-services-ads is not served): no adapters to report.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
