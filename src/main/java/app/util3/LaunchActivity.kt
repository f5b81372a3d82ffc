package app.util3

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Starts the screen of the intent; from a non-activity context it opens in a new task.
 */
fun Context.launchActivity(intent: Intent) {
    if (this !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    startActivity(intent)
}
