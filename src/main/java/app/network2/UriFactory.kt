/*
 * Starts a Uri builder with namespace, taken from the SDK environment config, and version v1 as
 * query parameters; no scheme or authority is set.
 */
package app.network2

import android.net.Uri
import app.pageconfig.PctSdk

object UriFactory {

    @JvmStatic
    fun createUriBuilder(): Uri.Builder {
        return Uri.Builder()
            .appendQueryParameter("namespace", PctSdk.config.environment.namespace)
            .appendQueryParameter("version", "v1")
    }
}
