/*
 * Handles the GPST step of the auth web view by launching an account chooser and then reloading
 * the page with the chosen account's parameters. shouldInterceptRequest captures acrumb and specId
 * from the intercepted URL, starts the sign-in intent when chooseAccount is set, and returns a
 * waiting response. onActivityResult hands the returned intent to the provider, whose callback
 * either reloads the page through loadWithParams or recovers on error. Because loadWithParams
 * reads the acrumb and specId captured earlier, shouldInterceptRequest has to run before the
 * provider's callback fires.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceResponse

/**
 * Client for auth web view that supports gpst.
 *
 */
open class AuthWebViewClient(activity: AuthWebViewActivity, private val chooseAccount: Boolean) : WebResponseHelper() {
    open lateinit var googleAccountProvider: GoogleAccountProvider
    private var acrumb: String? = null
    private var specId: String? = null

    init {
        // Assigned through the open createProvider, so a subclass can supply its own provider.
        googleAccountProvider = createProvider(activity)
    }

    private fun loadWithParams(activity: AuthWebViewActivity, result: MapPair) {
        val builder = Uri.parse(activity.webView.url).buildUpon()

        builder.appendQueryParameters(result.secondary)
        builder.appendQueryParameters(LinkedHashMap<String, String?>().apply { put("acrumb", acrumb) })

        activity.resultHandled = true
        // A non-empty specId replaces the specId query parameter in the built URI; when it is null
        // or empty, the URI is used as built.
        val finalUri = specId?.takeIf { it.isNotEmpty() }?.let {
            builder.build().replaceQueryParameter("specId", it)
        } ?: run {
            builder.build()
        }
        activity.webView.loadUrl(finalUri.toString(), result.primary)
    }

    open fun createProvider(activity: AuthWebViewActivity): GoogleAccountProvider {
        return GoogleAccountProvider(object : GoogleAccountProvider.SuccessCallback {
            override fun onError(code: Int, message: String?) {
                if (12501 == code) {//user canceled
                    Telemetry.getInstance().logEvent("phnx_gpst_sign_in_google_cancel", null)
                } else {
                    Telemetry.getInstance().logError("phnx_gpst_sign_in_google_failure", code, message)
                }
                // On error the result is marked unhandled, then the current page is reloaded, or
                // the activity finishes when shouldFinishOnBack returns true.
                activity.resultHandled = false
                if (!activity.shouldFinishOnBack()) {
                    activity.webView.url?.let { activity.webView.loadUrl(it) }
                } else {
                    activity.finish()
                }
            }

            override fun onAccount(result: MapPair) {
                loadWithParams(activity, result)
            }

        })
    }

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?,
                              activity: BaseWebViewActivity) {
        data?.let { googleAccountProvider.handleSignInIntent(activity, it) }
    }

    open fun shouldInterceptRequest(
        activity: BaseWebViewActivity,
        url: String?
    ): WebResourceResponse? {
        val uri = Uri.parse(url)
        acrumb = uri.getQueryParameter("acrumb")
        specId = uri.getQueryParameter("specId")
        if (chooseAccount) {
            val googleSignInIntent = googleAccountProvider.getSignInIntent(activity)
            Telemetry.getInstance().logEvent("phnx_gpst_account_chooser_start", null)
            activity.startActivityForResult(googleSignInIntent, 4778)
        }
        return WebResponseHelper.waitingResponse("GPST")
    }

    companion object
}
