// Stand-in for the Pelvarix ad SDK (not served by any registry): it serves no ad. Every load
// reports NO_FILL to the listener on the main thread.
package com.pelvarix.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class PelvarixBanner extends FrameLayout implements PelvarixAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PelvarixAdListener listener;

    public PelvarixBanner(Activity activity, String bannerId, PelvarixAdSize size, String zone) {
        super(activity);
    }

    public void setAdListener(PelvarixAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd(PelvarixAdRequest request) {
        handler.post(() -> {
            if (listener != null) {
                listener.onPelvarixFailedToReceiveAd(this, PelvarixAdRequest.PelvarixErrorCode.NO_FILL);
            }
        });
    }

    @Override
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
