package app.util3

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.annotation.ColorInt
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import app.report.ErrorReporter
import app.resources2.ResourceIds2
import app.settings.SettingsHelper

/**
 * Extension on Context to safely start an activity.
 * Catches and ignores any exception.
 */
fun Context.startActivitySafely(intent: Intent) {
    // Every exception is swallowed, including when no app handles the intent, so the caller gets
    // no sign of failure.
    try {
        startActivity(intent)
    } catch (_: Exception) {
    }
}

/**
 * Opens a [Uri] (like a URL or deep link) using ACTION_VIEW intent safely.
 */
fun Context.openUri(url: Uri) {
    startActivitySafely(Intent(Intent.ACTION_VIEW, url))
}

/**
 * Opens a [String] URL using ACTION_VIEW intent after parsing it.
 */
fun Context.openUrlString(url: String) {
    // Uri.parse does not validate, so a malformed URL fails silently at launch.
    openUri(Uri.parse(url))
}


/**
 * Opens a Chrome Custom Tab with the given [uri] and configuration.
 *
 * @param uri The URL to open.
 * @param color Toolbar background color for the Custom Tab.
 * @param showTitle Whether to show the page title in the Custom Tab toolbar.
 */
fun Context.openCustomTab(
    uri: Uri,
    @ColorInt color: Int = SettingsHelper(this).appColorDark2,
    showTitle: Boolean = false,
) {
    // When no Custom Tab can be launched, a toast is shown only if this is an Activity. Other
    // contexts only print the stack trace.
    try {
        CustomTabsIntent.Builder()
            .setShowTitle(showTitle)
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(color)
                    .build(),
            )
            .build()
            .launchUrl(this, uri)
    } catch (exception: Exception) {
        (this as? Activity)?.runOnUiThread {
            this.showToastRes(stringId = ResourceIds2.openLinkError)
        }
        exception.printStackTrace()
    }
}

/**
 * Starts [intent] as a foreground service from the main thread. Failures are reported with a 500 ms delay.
 */
fun Context.startActivityOnMain(intent: Intent) {
    // Posting makes this callable from any thread. Failures happen inside the post, so they never
    // reach the caller.
    Handler(Looper.getMainLooper()).post {
        try {
            ContextCompat.startForegroundService(this, intent)
        } catch (e: Exception) {
            ErrorReporter.reportDelayed(e, 500)
        }
    }
}
