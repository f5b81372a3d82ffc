// Stand-in for the Google Mobile Ads SDK (play-services-ads is not served). It serves no ad:
// every load ends in onAdFailedToLoad with the "no fill" code, posted on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public static final int ERROR_CODE_NO_FILL = 3;

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean loading;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * The real SDK throws unless ad size and unit id are set first; this stub ignores them and the
     * request, and posts a failure regardless.
     */
    public void loadAd(AdRequest request) {
        loading = true;
        handler.post(() -> {
            loading = false;
            AdListener listener = adListener;
            if (listener != null) {
                listener.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No fill: the ad stand-in serves no ad"));
            }
        });
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        adListener = null;
    }
}
