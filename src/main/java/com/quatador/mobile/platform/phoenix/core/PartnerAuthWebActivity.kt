/*
 * Web view step of the partner flow. It loads the URL passed as extra_url and keeps that URL in
 * saved state, so a recreated activity reloads the same page.
 */
package com.quatador.mobile.platform.phoenix.core

import android.os.Bundle

open class PartnerAuthWebActivity: BaseWebViewActivity() {

    companion object {

        private const val KEY_SAVED_URL = "saved_url"
    }

    open var url: String? = ""

    override fun getFlowName(): String = "partner_auth_webview"
    override fun getStartUrl(): String = url.toString()
    public override fun onCreate(savedInstanceState: Bundle?) {
        url = if (savedInstanceState != null) savedInstanceState.getString(KEY_SAVED_URL) else intent.getStringExtra("extra_url")
        // With no usable URL it still calls super.onCreate, which an activity needs before
        // finishing, and then closes.
        if (url.isNullOrBlank()) {
            super.onCreate(savedInstanceState)
            finish()
            return
        }
        super.onCreate(savedInstanceState)
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        with(outState) {
            putString(KEY_SAVED_URL, url)
        }
        super.onSaveInstanceState(outState)
    }
}
