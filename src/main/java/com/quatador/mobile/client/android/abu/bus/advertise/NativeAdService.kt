/*
 * Turns the callback-based AdLoader into suspend calls that either report whether a native ad
 * filled or return the ad itself. The service registers itself on the given Lifecycle at
 * construction, so ON_DESTROY reaches onDestroy without further wiring. Ads returned by fetchAd
 * are kept in a shared queue and destroyed together when the lifecycle is destroyed. Ads that
 * arrive after destruction are destroyed at once and reported as failures.
 */
package com.quatador.mobile.client.android.abu.bus.advertise

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.quatador.mobile.client.android.abu.bus.advertise.AdLoader.AdLoaderListener
import com.quatador.mobile.client.android.abu.bus.ads.AdProvider
import com.quatador.mobile.client.android.abu.bus.ads.AdsLogger
import com.yahoo.mobile.client.share.logging.Log
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class NativeAdService(private val context: Context, private val lifecycle: Lifecycle) : LifecycleObserver {
    init {
        lifecycle.addObserver(this)
    }

    // use queue to track ad object.
    // We should destroy all ad object when need destroy the service.
    private val adQueue = ConcurrentLinkedQueue<NativeAd>()

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        destroyAds()
    }

    /**
     * Polls until the queue is empty, destroying each ad, then releases AdLoader state for this
     * context.
     */
    private fun destroyAds() {
        while (adQueue.isNotEmpty()) {
            adQueue.poll()?.destroy()
        }
        AdLoader.release(context)
    }

    suspend fun loadAdSuspend(placement: AdRequestSpec.AdPlacement, forceRefresh: Boolean): Boolean {
        // Start of the fill latency measurement; the logged duration runs from this call to
        // onAdLoaded.
        val startTime = System.currentTimeMillis()
        return suspendCancellableCoroutine { continuation ->
            val loader = AdLoader(context, placement, object : AdLoaderListener {
                override fun onAdLoaded(ad: NativeAd) {
                    // log
                    AdsLogger().logFill(
                        AdProvider.AdmobNative,
                        placement.id,
                        ad.adUnitId,
                        System.currentTimeMillis() - startTime
                    )
                    // A fill that lands after ON_DESTROY is destroyed here and reported as false
                    // instead of true.
                    if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
                        // drop
                        ad.destroy()
                        continuation.resume(false)
                        return
                    }
                    Log.f("AdService", "[Notify] fill Ad ok")
                    continuation.resume(true)
                }

                override fun onAdFailed(code: Int, message: String) {
                    if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
                        // drop
                        continuation.resume(false)
                        return
                    }
                    Log.f("AdService", "[Notify] fill Ad fail: $code")
                    continuation.resume(false)
                }
            })
            loader.request(true, forceRefresh)
        }
    }

    suspend fun preloadAd(placement: AdRequestSpec.AdPlacement) {
        // Same request with forceRefresh false; the Boolean fill result is discarded.
        loadAdSuspend(placement, false)
    }

    suspend fun fetchAd(placement: AdRequestSpec.AdPlacement): AdResult<NativeAd> {
        return suspendCancellableCoroutine { continuation ->
            val loader = AdLoader(context, placement, object : AdLoaderListener {
                override fun onAdLoaded(ad: NativeAd) {
                    if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
                        // drop
                        ad.destroy()
                        // On a destroyed lifecycle the ad is destroyed first and the caller gets
                        // an INTERNAL_ERROR result instead of the ad.
                        continuation.resume(AdResult.AdError(AdErrorCode.INTERNAL_ERROR.code, "Activity destroyed"))
                        return
                    }

                    Log.f("AdService", "[Notify] get Ad ok")
                    continuation.resume(AdResult.Success(ad))
                    // Queued after resuming so destroyAds tears it down on ON_DESTROY; the caller
                    // receives the ad, but the service still owns its destruction.
                    adQueue.offer(ad)
                }

                override fun onAdFailed(code: Int, message: String) {
                    Log.f("AdService", "[Notify] get Ad fail: $code")
                    continuation.resume(AdResult.AdError(code, message))
                }
            })
            loader.request()
        }
    }
}
