package com.quatador.mobile.client.android.transit.bus.ui.view

import analytics.Analytics2
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import com.quatador.mobile.client.android.abu.bus.core.account.AccountTracker
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.android.awaitFrame
import app.settings.UserAgent

class BusWebView : WebView {

    /**
     * Each constructor calls super directly, so each must apply the settings itself.
     */
    constructor(context: Context) : super(wrapContext(context)) {
        configureSettings()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(wrapContext(context), attrs) {
        configureSettings()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(wrapContext(context), attrs, defStyle) {
        configureSettings()
    }

    /**
     * Replaces the user agent with the one built by [UserAgent].
     */
    private fun configureSettings() {
        // The current user agent string is passed in, so the new value is built from the platform
        // default.
        settings.userAgentString = UserAgent.appendAgent(settings.userAgentString)
    }

    /**
     * Resumes once, either from the listener or when attaching throws, so a failed attach does not
     * stop the tracking below.
     */
    private suspend fun awaitPageLoaded(view: WebView) = suspendCoroutine<Unit> { cont ->
        try {
            Analytics2.attachWebView(view, Analytics2.OnCompletedListener {
                cont.resume(Unit)
            })
        } catch (e: Exception) {
            cont.resume(Unit)
        }
    }

    /**
     * Waits until the web view reports completion, then runs the account tracking
     * between two frame waits.
     */
    suspend fun trackingWebView() {
        awaitPageLoaded(this)

        // Wait for the next frame.
        awaitFrame()

        // Runs only after the page-completion wait and a frame, with one more frame after it.
        AccountTracker.track(context)

        // Wait for the next frame.
        awaitFrame()
    }

    companion object {
        /**
         * Returns the context unchanged; every constructor passes its context through here.
         */
        private fun wrapContext(context: Context): Context {
            return context
        }
    }
}
