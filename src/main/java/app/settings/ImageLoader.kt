/*
 * Loads images through Glide, either into a view or as a preload. loadResource and loadUrl each
 * build a request with buildRequest, call onLoadCleared on the optional ImageTarget, and then load
 * into the ImageView. preload does the same but loads into a CallbackTarget sized from resize.
 * buildRequest uses the application context, so requests follow the application lifecycle rather
 * than a screen's, and it applies size, placeholder and effects from the optional ImageConfig.
 */
package app.settings

import android.graphics.drawable.Drawable
import android.util.Size
import android.widget.ImageView
import app.imageloader.BlurTransform as BlurTransformation
import app.imageloader.CropCircleBorderTransform as CircleBorderTransformation
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import context.ApplicationContextRegistry

object ImageLoader {

    /**
     * Maps each effect to a Glide transformation and applies them together in list order. A null
     * config or an empty list leaves the request unchanged.
     */
    private fun <T> RequestBuilder<T>.withEffects(config: ImageConfig?): RequestBuilder<T> {
        val transformations = config?.transformations ?: emptyList<ImageEffect>()

        // A RoundedCorner effect with a radius of 0 or less maps to null, and mapNotNull drops it,
        // so [RoundedCorner(0)] adds no transform.
        val options = transformations.mapNotNull {
            when (it) {
                is ImageEffect.Blur ->
                    BlurTransformation(it.blurHeightRatio, it.maskColor.toLong(), it.blurRadius, it.blurSampling)

                is ImageEffect.CircleBorder ->
                    CircleBorderTransformation(it.borderColor, it.borderWidth)

                is ImageEffect.Disabled ->
                    CircleCrop()

                is ImageEffect.Empty ->
                    CenterCrop()

                is ImageEffect.RoundedCorner ->
                    if (it.roundedCornerRadius > 0) {
                        RoundedCorners(it.roundedCornerRadius)
                    } else null
            }
        }

        return if (options.isNotEmpty()) {
            transform(*options.toTypedArray())
        } else this
    }

    private fun buildRequest(
        imageView: ImageView?,
        config: ImageConfig?,
        imageTarget: ImageTarget<Drawable>?,
    ): RequestBuilder<Drawable> {
        val applicationContext = ApplicationContextRegistry.getApplicationContext()

        val g = Glide.with(applicationContext)
            .asDrawable()

        // Only an explicit true keeps the original size. A null config or false lets Glide size
        // the image to its target.
        if (config?.keepOriginalSize == true) {
            // Int.MIN_VALUE asks Glide for the original size
            g.override(
                Int.MIN_VALUE,
                Int.MIN_VALUE,
            )
        }

        // A null config or a null placeholder sets no placeholder.
        when (config?.placeHolder) {
            is ImageConfig.PlaceHolder.DrawablePlaceHolder -> {
                g.placeholder(config.placeHolder.drawable)
            }

            is ImageConfig.PlaceHolder.ResourcePlaceHolder -> {
                g.placeholder(config.placeHolder.drawableRes)
            }

            else -> {}
        }

        // The listener gets imageView, which is null for preloads, and reports results to
        // imageTarget.
        return g
            .withEffects(config)
            .listener(LoadCallbackListener(imageTarget, imageView))
    }

    fun loadResource(
        resourceId: Int,
        target: ImageView,
        config: ImageConfig?,
        imageTarget: ImageTarget<Drawable>?,
    ) {
        val g = buildRequest(target, config, imageTarget)

        // The target hears onLoadCleared before the new load begins, ahead of any ready or failed
        // callback from that load.
        imageTarget?.onLoadCleared()

        g.load(resourceId)
            .into(target)
    }

    fun loadUrl(
        url: String,
        target: ImageView,
        config: ImageConfig?,
        imageTarget: ImageTarget<Drawable>?,
    ) {
        val g = buildRequest(target, config, imageTarget)

        imageTarget?.onLoadCleared()

        g.load(url)
            .into(target)
    }

    /**
     * For a resize of 300x0, the CallbackTarget gets width 300 and a height of Int.MIN_VALUE.
     */
    fun preload(
        url: String,
        resize: Size?,
        config: ImageConfig?,
        imageTarget: ImageTarget<Drawable>?,
    ) {
        val g = buildRequest(imageView = null, config, imageTarget)

        imageTarget?.onLoadCleared()

        // Missing or non-positive sizes fall back to the original size (Int.MIN_VALUE)
        g.load(url)
            .into(
                CallbackTarget(
                    target = imageTarget,
                    width = resize?.width?.takeIf { it > 0 } ?: Int.MIN_VALUE,
                    height = resize?.height?.takeIf { it > 0 } ?: Int.MIN_VALUE,
                ),
            )
    }
}
