package app.util3

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import app.logging.AppLogger

/**
 * Opens [url] in the device's browser; a device without one logs the failure instead of crashing.
 */
fun Activity.openExternalBrowserSafely(url: String) {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        AppLogger.errorThrowable("ExternalBrowser", e)
    }
}
