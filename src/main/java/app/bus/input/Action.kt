/*
 * Describes a titled action carrying a typed payload. The sealed variants differ only in where the
 * visual comes from: a drawable resource, a MaterialIcons glyph, or a URL.
 */
package app.bus.input

import com.joanzapata.iconify.fonts.MaterialIcons

sealed class Action<T>(open val title: String, open val payload: T) {
    data class DrawableAction<T>(
        override val title: String,
        override val payload: T,
        val drawableRes: Int,
    ) : Action<T>(title, payload)

    data class IconAction<T>(
        override val title: String,
        override val payload: T,
        val icon: MaterialIcons,
    ) : Action<T>(title, payload)

    /**
     * placeHolder may be null, unlike the non-null drawableRes in DrawableAction.
     */
    data class UrlAction<T>(
        override val title: String,
        override val payload: T,
        val url: String,
        val placeHolder: Int?,
    ) : Action<T>(title, payload)
}
