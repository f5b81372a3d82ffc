/*
 * Reports whether this app is running as an instant app.
 */
package instantapps

import android.content.Context

object InstantAppUtils {
    @JvmStatic
    fun isInstantApp(context: Context): Boolean = context.packageManager.isInstantApp
}
