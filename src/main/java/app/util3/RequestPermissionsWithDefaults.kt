package app.util3

import android.app.Activity

/**
 * Asks for the app's location permissions; [onGranted] runs once at least one is granted.
 */
fun Activity.requestPermissionsWithDefaults(onGranted: (() -> Unit)? = null) {
    requestPermissions(onGranted = { onGranted?.invoke() })
}
