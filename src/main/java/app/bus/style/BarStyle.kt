package app.bus.style

/**
 * Sealed class for setting the background of a bar.
 */
sealed class BarStyle {
    /**
     * Default color
     */
    object Default : BarStyle()

    /**
     * Transparent background color
     */
    object Transparent : BarStyle()

    /**
     * Custom drawable background
     */
    data class Custom(val drawableRes: Int) : BarStyle()
}
