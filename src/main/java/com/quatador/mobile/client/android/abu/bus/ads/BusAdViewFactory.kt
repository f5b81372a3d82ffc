/*
 * Builds an AdBannerView on the main dispatcher and suspends the caller until the view's load
 * callback reports the outcome. create registers the view with the given Lifecycle, if there is
 * one, so that resume, pause and destroy follow the owner. It then starts the load with
 * BusAdLoadCallback as the completion. That callback turns the Boolean result into either
 * returning the view or throwing an exception at the create call site.
 */
package com.quatador.mobile.client.android.abu.bus.ads

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import ads.AdUnitResolver as AdConfig
import app.coroutines.AppDispatchers
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.withContext
import app.util3.getScreenWidthDp
import app.util3.resourceToPixelSize

class BusAdViewFactory(
    private val context: Context,
    private val lifecycleOwner: Lifecycle?,
) {

    suspend fun create(
        horizontalPaddingPx : Int = resourceToPixelSize(AdBannerView.marginResId, context) ,
        minHeightDp : Int = -1,
        adType : AdConfig.Scenario = AdConfig.Scenario.Default,
        maxWidthDp : Int = context.getScreenWidthDp(),
        leftPaddingDraw : Int = 0,
    ): AdBannerView {
        // Creation and loading run on the main thread, and withContext returns only once the inner
        // suspension resumes.
        return withContext(AppDispatchers.main()) {
            suspendCoroutine { continuation ->
                AdBannerView(context).also {
                    // The observer is registered before load starts, so lifecycle events during
                    // loading already reach the view. With a null Lifecycle, this factory does not
                    // pause or destroy the view.
                    lifecycleOwner?.let { owner ->
                        owner.addObserver(BusAdLifecycleObserver(it))
                    }
                    it.load(
                        initialHeightPx = horizontalPaddingPx,
                        scenario = adType, widthDp = maxWidthDp, maxHeightDp = minHeightDp,
                        onAdLoaded = BusAdLoadCallback(continuation, it),
                    )
                }
            }
        }
    }

    private class BusAdLoadCallback(
        private val continuation: Continuation<AdBannerView>,
        private val bannerView: AdBannerView,
    ) : (Boolean) -> Unit {
        /**
         * A false result makes create throw instead of returning a view.
         */
        override fun invoke(isSucceed: Boolean) {
            if (isSucceed) {
                continuation.resume(bannerView)
            } else {
                continuation.resumeWithException(Exception("Failed to load ad"))
            }
        }
    }

    private class BusAdLifecycleObserver(
        private val adView: AdBannerView
    ) : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            adView.resume()
        }

        override fun onPause(owner: LifecycleOwner) {
            adView.pause()
        }

        override fun onDestroy(owner: LifecycleOwner) {
            adView.destroy()
        }
    }
}
