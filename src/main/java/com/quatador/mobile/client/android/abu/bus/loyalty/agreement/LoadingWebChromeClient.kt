package com.quatador.mobile.client.android.abu.bus.loyalty.agreement

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Keeps [loader] visible while the page loads and hides it once the page is complete.
 */
class LoadingWebChromeClient(private val loader: View) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        loader.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
    }
}
