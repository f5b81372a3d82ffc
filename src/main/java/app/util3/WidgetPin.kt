/*
 * Asks the launcher to pin the favorites widget. It does so only where the platform supports pin
 * requests, which needs API 26 or later.
 */
package app.util3

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import com.quatador.mobile.client.android.abu.bus.favorites.widget.FavoriteWidgetProvider

fun AppWidgetManager.isPinSupported(): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        this.isRequestPinAppWidgetSupported
    } else {
        false
    }
}

fun AppWidgetManager.requestPinFavoriteWidget(context: Context) {
    if (isPinSupported()) {
        val component = ComponentName(context, FavoriteWidgetProvider::class.java)
        // Nothing is passed for extras or a success callback, so this code is not told whether the
        // user accepted.
        requestPinAppWidget(component, null, null)
    }
}
