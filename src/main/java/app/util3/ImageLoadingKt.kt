/*
 * Helpers that pass an ImageView and an optional config to ImageLoader, loading from a drawable
 * resource id or a URL, and wrap the optional callback so it gets either a drawable or a
 * throwable.
 */
package app.util3

import android.graphics.drawable.Drawable
import android.widget.ImageView
import app.settings.ImageConfig
import app.settings.ImageLoader

fun ImageView.loadResourceInto(
    drawableRes: Int,
    imageConfig: ImageConfig? = null,
    callback: ((drawable: Drawable?, throwable: Throwable?) -> Unit)? = null
) {
    ImageLoader.loadResource(drawableRes, this, imageConfig, DrawableResultCallback(callback))
}

fun ImageView.loadUrlInto(
    url: String,
    imageConfig: ImageConfig? = null,
    callback: ((drawable: Drawable?, throwable: Throwable?) -> Unit)? = null
) {
    ImageLoader.loadUrl(url, this, imageConfig, DrawableResultCallback(callback))
}
