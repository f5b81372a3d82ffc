/*
 * Answers intercepted web requests with responses from FidoCredentialProvider. It returns an
 * unavailable response when Play Services is missing. Otherwise it returns the provider's current
 * response, first checking the platform authenticator when claimStaleResponse returns true.
 */
package com.quatador.mobile.platform.phoenix.core

import android.webkit.WebResourceResponse

open class WebResourceInterceptor: WebResponseHelper() {
    private var helper = FidoCredentialProvider()

    companion object

    open fun getHelper(): FidoCredentialProvider{
        return helper
    }
    open fun interceptRequest(activity: BaseWebViewActivity, url: String?): WebResourceResponse? {
        if(!AuthUtils.isPlayServicesAvailable(activity)){
            return getHelper().buildAvailabilityResponse(false)
        }
        if(getHelper().claimStaleResponse()){
            getHelper().checkPlatformAuthenticator(activity)
        }
        return getHelper().getFidoResponse()
    }
}
