/*
 * A WebViewClient that handles a renderer the system killed to reclaim memory: it removes and
 * destroys the WebView and asks its host to finish. Request-based URL overrides are passed to the
 * string-based overload. The nested interfaces are the host's callbacks, one for finish requests
 * and one for per-URL navigation decisions and page titles.
 */
package com.quatador.mobile.client.android.abu.bus.browser

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.os.Build
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.logging.AppLogger
import navigation.EventType

internal open class BusWebViewClient(private val webViewClientEventListener: WebViewClientEventListener) : WebViewClient() {

  companion object {
    private const val TAG = "BusWebViewClient"
  }

  override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
    super.onPageStarted(view, url, favicon)
  }

  @TargetApi(Build.VERSION_CODES.O)
  override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail): Boolean {
    // didCrash is false when the system killed the renderer. Returning true tells the WebView the
    // app handled the loss, while returning false after a real crash leaves it to the system.
    if (!detail.didCrash()) {
      AppLogger.error(TAG, "System killed the WebView rendering process to reclaim memory. Recreating...")

      // Remove webview from view hirerachy
      if (view != null) {
        // The dead view is detached from its parent before destroy so it does not stay in the
        // layout.
        if (view.parent is ViewGroup) {
          view.parent.let {
            (it as ViewGroup).removeView(view)
          }
        }
        view.destroy()
      }

      // Ask the host to finish now that the webview is gone
      webViewClientEventListener.onFinishRequested()
      return true
    } else {
      AppLogger.error(TAG, "The WebView rendering process crashed!")
      return false
    }
  }

  /**
   * A null request gives the string "null" here, because toString is called on a nullable Uri.
   */
  override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = shouldOverrideUrlLoading(view, request?.url.toString())

  interface WebViewClientEventListener {
    fun onFinishRequested()
  }

  interface NavigationListener {
    val isActive: Boolean
    fun resolveUrl(url: String): EventType
    fun onTitleReceived(newTitle: String)
  }

}
