package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceResponse

// Received request for getSecurityKey or createSecurityKey. FidoRequestRouter asks FidoCredentialProvider
// to start the FIDO flow and returns its response, or a "pending" response while no result is available yet.
open class FidoRequestRouter : WebResponseHelper() {
    open val credentialProvider = FidoCredentialProvider()

    open fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        webViewActivity: BaseWebViewActivity,
    ) {
        // Cancellation is only logged. The result still goes to the provider, which stores a
        // failed response when data is null.
        if (Activity.RESULT_CANCELED == resultCode) {
            Telemetry.getInstance().logMessage("phnx_fido_register_cancelled", null)
        }
        credentialProvider.onActivityResult(data, requestCode)
    }

    // May block while the FIDO client is created on the UI thread,
    // so this must not be called on the main thread.
    open fun interceptRequest(
        baseWebViewActivity: BaseWebViewActivity,
        url: String?,
    ): WebResourceResponse {
        val requestUri = Uri.parse(url)
        val data = requestUri.getQueryParameter("data")

        // A new FIDO flow starts only after the previous response has been handed out. Every other
        // call is a poll that returns the current state.
        if (credentialProvider.claimStaleResponse()) {
            if (requestUri.path!!.endsWith("/phoenix/v1/getSecurityKey")) {
                credentialProvider.handleAuthenticateRequest(baseWebViewActivity, data)
            } else if (requestUri.path!!.endsWith("/phoenix/v1/createSecurityKey")) {
                credentialProvider.handleRegisterRequest(baseWebViewActivity, data)
            }
        }
        // Right after a flow starts, this is usually the 202 pending response, since the result
        // comes later.
        return credentialProvider.getFidoResponse()
    }

    companion object
}
