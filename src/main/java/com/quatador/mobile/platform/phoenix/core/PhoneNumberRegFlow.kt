/*
 * Supplies the phone number that a registration web page requests, answering with JSON web
 * responses built by WebResponseHelper. When no number is known, start launches the phone number
 * picker once and returns a waiting response; otherwise it returns the current number.
 * onActivityResult stores the number the picker returns, then reloads the web view's current URL,
 * or finishes the activity when there is none.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Intent
import android.content.IntentSender
import android.text.TextUtils
import android.webkit.WebResourceResponse

open class PhoneNumberRegFlow(phoneNumber: String?) : WebResponseHelper() {
    var phoneNumber: String = ""
    lateinit var phoneNumberProvider: PhoneNumberProvider
    /**
     * Limits the picker to one launch per instance; later start calls fall through to
     * createPhoneResponse even if the number is still empty.
     */
    private var flowStarted = false

    init {
        if (null != phoneNumber) {
            this.phoneNumber = phoneNumber
        }
    }

    companion object PhoneRegFlowCompanion {
        fun createPhoneResponse(phoneNumber: String?): WebResourceResponse {
            val phone = WebResponseHelper.buildStatusJson("phone", phoneNumber!!)
            return WebResponseHelper.toWebResponse(phone)
        }
    }

    private fun loadUrlOrFinish(activity: BaseWebViewActivity) {
        val urlInWebView = activity.webView.url
        if (urlInWebView == null || urlInWebView.isEmpty()) {
            if (!activity.isFinishing) {
                activity.finish()
            }
        } else {
            activity.webView.loadUrl(urlInWebView, activity.extraHeaders)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, activity: BaseWebViewActivity) {
        // phoneNumberProvider is assigned only in start, so this must follow a start call that
        // launched the picker, or the lateinit access throws.
        phoneNumber = phoneNumberProvider.extractCredentialId(requestCode, data)
        if (!TextUtils.isEmpty(phoneNumber)) {
            Telemetry.getInstance().logEvent("phnx_reg_phone_flow_picker_success", null)
        } else {
            Telemetry.getInstance().logEvent("phnx_reg_phone_flow_picker_failure", null)
        }
        loadUrlOrFinish(activity)
    }

    fun start(activity: BaseWebViewActivity, url: String?): WebResourceResponse {
        val eventParams = HashMap<String, Any>()
        // Example: with phoneNumber "" and flowStarted false, the picker is launched and "waiting"
        // is returned; a second call skips this branch.
        if (TextUtils.isEmpty(phoneNumber) && !flowStarted) {
            flowStarted = true
            phoneNumberProvider = PhoneNumberProvider(activity)
            try {
                launchPhoneNumberPicker()
                eventParams["p_flow_type"] = "PhoneRegWithPhoneNumberPicker"
                Telemetry.getInstance().logEvent("phnx_reg_phone_flow_start", eventParams)
                return waitingResponse("phone")
            } catch (e: IntentSender.SendIntentException) {
                Telemetry.getInstance().logEvent("phnx_reg_phone_flow_failure", null)
                return failedResponse("phone")
            }
        }
        // This is reached with flowStarted still false only when a non-empty number was given, so
        // it is logged as the default-number path.
        if (!flowStarted) {
            eventParams["p_flow_type"] = "PhoneRegWithDefaultNumber" // Filling a default number
            Telemetry.getInstance().logEvent("phnx_reg_phone_flow_start", eventParams)
        }
        return createPhoneResponse(phoneNumber)
    }

    @Throws(IntentSender.SendIntentException::class)
    fun launchPhoneNumberPicker() {
        phoneNumberProvider.requestCredential()
    }
}
