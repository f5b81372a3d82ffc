// Stand-in for the crash and session reporting SDK's page-load hook, which its build plugin weaves
// into WebViewClient.onPageStarted (not served by any registry). Nothing is recorded.
package io.embrace.android.embracesdk

import android.graphics.Bitmap
import android.webkit.WebView

object WebViewClientSwazzledHooks {
    @JvmStatic
    fun _preOnPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
    }
}
