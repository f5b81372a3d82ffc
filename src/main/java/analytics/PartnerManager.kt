/*
 * Sends SDK and partner parameters to each listening event store through putString. The
 * constructor dispatches the environment and SDK version params at once, then sets up the partner
 * SDK on the main looper or a new thread, and only afterwards dispatches the partner name and
 * referrer. The partner instance lives in the companion and is shared by all instances, guarded by
 * the companion's lock.
 */
package analytics

import analytics.NativeAnalytics.Environment
import analytics.NativeAnalytics.LogLevel

import partner.PartnerSdk

import android.content.Context
import android.os.Handler
import android.os.Looper

import app.logging.AppLogger

/**
 * Wrapper class around the shared PartnerSDK instance that forwards
 * its partner params to the event stores.
 */
class PartnerManager @JvmOverloads constructor(
        context: Context,
        private val listeners: List<EventStore>?,
        private val environment: Environment,
        private val logLevel: LogLevel,
                useMainThread: Boolean = false
) {

    companion object {
        /**
         * A later construction replaces this, and it stays unchanged if setup throws.
         */
        private var partner: PartnerSdk? = null
    }

    init {
        val initRunnable = Runnable {
            initPartnerSdk(context)
        }

        if (useMainThread) {
            Handler(Looper.getMainLooper()).post(initRunnable)
        } else {
            Thread(initRunnable, "YInitPartnerSDK").start()
        }
        // Runs on the calling thread without waiting for partner setup.
        addSdkParams()
    }

    private fun initPartnerSdk(context: Context) {
        // Locking on the companion stops setup from several instances from interleaving writes and
        // reads of partner.
        synchronized(Companion) {
            setupPartner(context, logLevel)
            addPartnerParams()
        }
    }

    private fun setupPartner(context: Context, logLevel: LogLevel) {
        try {
            // On an exception partner keeps its previous value (null on first run), so
            // addPartnerParams dispatches nothing.
            partner = PartnerSdk.getPartner(context, PartnerLogLevel.get(logLevel))
        } catch (e: Exception) {
            AppLogger.error("\$NPYEnvironment", "Error while initializing the Partner Manager. Default to no partner.")
        }
    }

    private fun dispatchParam(name: String, value: String) {
        // A null listener list makes every dispatch a no-op.
        listeners?.forEach {
            it.putString(name, value)
        }
    }

    private fun addSdkParams() {
        dispatchParam("at", environment.toString())
        dispatchParam("snsdkver", "9.4.3")
    }

    fun addPartnerParams() {
        partner?.let {
            // The partner name is sent only for an install or activation, but the referrer is
            // checked on its own.
            if (it.isPartnerInstall() || it.isPartnerActivated()) {
                it.getPartnerName()?.let {prtname ->
                    dispatchParam("prtr", prtname)
                }
            }
            val ref = it.getReferrer()
            // Null or blank referrers, such as "  ", are not sent.
            if (ref != null && !ref.isBlank()) {
                dispatchParam("referrer", ref)
            }
        }
    }
}
