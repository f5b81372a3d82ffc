package app.util3

import android.content.Context
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import app.resources2.ResourceIds
import app.settings.SettingsHelper

fun Context.forceLightMode(): Context {
    val config = resources.configuration
    // Copying keeps the original context's configuration unchanged.
    val newConfig = Configuration(config)
    // Only the night bits are cleared and set to NO, so the UI type bits survive.
    newConfig.uiMode = (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or Configuration.UI_MODE_NIGHT_NO
    return createConfigurationContext(newConfig) // create new context with a mutated config, this is a nearly identical context to this.
}

fun Context.forceDarkMode(): Context {
    val config = resources.configuration
    val newConfig = Configuration(config)
    // Only the night bits are cleared and set to YES, so the UI type bits survive.
    newConfig.uiMode = (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or Configuration.UI_MODE_NIGHT_YES
    return createConfigurationContext(newConfig) // create new context with a mutated config, this is a nearly identical context to this.
}

fun Context.tintedIcon(settingsHelper: SettingsHelper?): Drawable {
    val drawable = ContextCompat.getDrawable(this, ResourceIds.tinted_icon)
    val color = (settingsHelper ?: SettingsHelper(this)).appColorDark2
    // This throws if the drawable resource cannot be loaded.
    drawable!!
    // SRC_ATOP tints only the non-transparent pixels, so the icon keeps its shape.
    val colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    drawable.colorFilter = colorFilter

    return drawable
}
