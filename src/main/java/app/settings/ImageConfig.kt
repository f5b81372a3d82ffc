/*
 * Describes how to load an image: an optional placeholder (a drawable resource or a Drawable), an
 * optional effect list and a keep-size flag. The secondary constructors build these from shorthand
 * arguments.
 */
package app.settings

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes

data class ImageConfig(
    val placeHolder: PlaceHolder? = null,
    val transformations: List<ImageEffect>? = null,
    val keepOriginalSize: Boolean = false,
) {
    sealed class PlaceHolder {
        data class ResourcePlaceHolder(@DrawableRes val drawableRes: Int) : PlaceHolder()
        data class DrawablePlaceHolder(val drawable: Drawable) : PlaceHolder()
    }

    /**
     * Sets only a resource placeholder; the effects stay null and keepOriginalSize stays false.
     */
    constructor(@DrawableRes resId: Int) : this(PlaceHolder.ResourcePlaceHolder(resId))

    constructor(@DrawableRes resId: Int, transformation: ImageEffect) : this(
        placeHolder = PlaceHolder.ResourcePlaceHolder(resId),
        transformations = listOf(transformation)
    )

    constructor(@DrawableRes resId: Int, transformations: List<ImageEffect>? = null) : this(
        placeHolder = PlaceHolder.ResourcePlaceHolder(resId),
        transformations = transformations
    )

    /**
     * Always adds a RoundedCorner effect, even when the radius is 0, so the effect list is never
     * null here.
     */
    constructor(@DrawableRes resId: Int, cornerRadius: Int = 0) : this(
        placeHolder = PlaceHolder.ResourcePlaceHolder(resId),
        transformations = listOf(ImageEffect.RoundedCorner(cornerRadius))
    )

    /**
     * A null drawable gives a null placeholder but still sets the effect list; for example, (d, 8)
     * yields DrawablePlaceHolder(d) and [RoundedCorner(8)].
     */
    constructor(drawable: Drawable?, cornerRadius: Int = 0) : this(
        placeHolder = drawable?.let { PlaceHolder.DrawablePlaceHolder(it) },
        transformations = listOf(ImageEffect.RoundedCorner(cornerRadius))
    )

    // String form uses the short name "Config"
    override fun toString(): String =
        "Config(placeHolder=$placeHolder, transformations=$transformations, keepOriginalSize=$keepOriginalSize)"
}
