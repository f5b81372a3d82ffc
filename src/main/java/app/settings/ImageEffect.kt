/*
 * Sealed set of image effects; Empty and Disabled carry no data, while the others carry the
 * parameters of their effect, with Blur giving defaults for all four.
 */
package app.settings

/**
 * Image Effect
 */
sealed class ImageEffect {
    object Empty : ImageEffect()
    object Disabled : ImageEffect()
    data class RoundedCorner(val roundedCornerRadius: Int = 0) : ImageEffect()
    data class CircleBorder(val borderColor: Int, val borderWidth: Float) : ImageEffect()
    data class Blur(
        val blurHeightRatio: Float = 0f,
        val maskColor: Long = 0xFFFFFFFFL,
        val blurRadius: Float = 25f,
        val blurSampling: Int = 1
    ) : ImageEffect()
}
