/*
 * Loads a URL, sending extra request headers only when a map is given.
 */
package app.util3

import android.webkit.WebView

fun WebView.loadUrlWithHeaders(url: String, headers: Map<String, String>?) {
    if (headers != null) {
        this.loadUrl(url, headers)
    } else {
        this.loadUrl(url)
    }
}
