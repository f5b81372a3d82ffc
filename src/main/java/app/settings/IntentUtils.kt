/*
 * Accepts an intent's data URI only if its scheme is non-empty and is either the app scheme, the
 * intent scheme, or part of a valid URL. It then returns the callback's verdict on that URI.
 */
package app.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import app.resources2.ResourceIds2

fun Intent.handleIntent(context: Context, ptLogFn: (uri: Uri) -> Boolean) =
    handleUri(context, ptLogFn)

private fun Intent.handleUri(
    context: Context,
    ptLogFn: (uri: Uri) -> Boolean,
): Boolean {
    val uri = this.getUri() ?: return false

    val uriString = uri.toString()
    val scheme = uri.scheme
    val expectedScheme = context.getString(ResourceIds2.appScheme)
    val intentScheme = context.getString(ResourceIds2.intentScheme)

    // A missing or empty scheme always returns false, and ptLogFn is never called.
    if (scheme.isNullOrEmpty() ||
        (scheme != expectedScheme &&
            scheme != intentScheme &&
            !URLUtil.isValidUrl(uriString))
    ) {
        return false
    }

    return ptLogFn(uri)
}

private fun Intent.getUri(): Uri? = this.data
