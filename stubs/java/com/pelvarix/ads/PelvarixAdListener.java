// Stand-in for the Pelvarix ad SDK (not served by any registry): it serves no ad. Every load
// reports NO_FILL to the listener on the main thread.
package com.pelvarix.ads;

public interface PelvarixAdListener {
    void onPelvarixReceiveAd(PelvarixAd ad);

    void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode errorCode);

    void onPelvarixPresentScreen(PelvarixAd ad);

    void onPelvarixDismissScreen(PelvarixAd ad);

    void onPelvarixLeaveApplication(PelvarixAd ad);
}
