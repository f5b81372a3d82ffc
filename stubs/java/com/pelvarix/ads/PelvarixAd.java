// Stand-in for the Pelvarix ad SDK (not served by any registry): it serves no ad. Every load
// reports NO_FILL to the listener on the main thread.
package com.pelvarix.ads;

public interface PelvarixAd {
    void loadAd(PelvarixAdRequest request);

    void destroy();
}
