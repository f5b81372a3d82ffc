package app.util3

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.annotation.StringRes
import app.misc.PlayStore

/**
 * Shows the message and opens the app's store page; without a store app only the message shows.
 */
fun Context.launchPlayStore(@StringRes messageRes: Int) {
    Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show()
    try {
        launchActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PlayStore.storeUrl)))
    } catch (e: ActivityNotFoundException) {
    }
}
