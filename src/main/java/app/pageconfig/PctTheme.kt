package app.pageconfig

import android.content.Context
import androidx.core.content.ContextCompat
import podcast.R

/**
 * Colours and icons of the podcast screens, from the app's resources.
 */
class PctTheme(context: Context) {
    val primaryColor: Int = ContextCompat.getColor(context, R.color.podcastPrimary)
    val accentColor: Int = ContextCompat.getColor(context, R.color.podcastAccent)
    val color: Int get() = primaryColor
    val notificationIcon: Int = R.drawable.podcastNotificationIcon

    fun getLoaderColor(): Int = primaryColor
}
