/*
 * Captures a context, ad unit id, request and callback so that a rewarded-ad load can run later as
 * a Runnable. When run, it builds a Tq from the context and unit id, then passes it the request's
 * internal form and the callback through d. An IllegalStateException thrown during those steps is
 * passed to qp with the tag "RewardedAd.load" instead of escaping run().
 */
package ads.rewarded;

import ads.AdRequest;

import android.content.Context;

import com.google.android.gms.internal.ads.Tq;
import com.google.android.gms.internal.ads.qp;

public final class RewardedAdLoader implements Runnable {

    public final Context context;
    public final String adUnitId;
    public final AdRequest request;
    public final RewardedAdLoadCallback callback;

    public RewardedAdLoader(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String str = this.adUnitId;
        AdRequest adRequest = this.request;
        RewardedAdLoadCallback callback = this.callback;

        // Only IllegalStateException is caught here; any other exception thrown by these two calls
        // still leaves run().
        try {
            Tq rewardedAd = new Tq(context, str);
            rewardedAd.d(adRequest.getInternalRequest(), callback);
        } catch (IllegalStateException e) {
            qp.c(context).b(e, "RewardedAd.load");
        }
    }
}
