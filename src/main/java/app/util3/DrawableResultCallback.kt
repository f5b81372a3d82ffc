/*
 * Adapts an optional two-argument callback to ImageTarget: a ready resource arrives as (drawable,
 * null) and a failure as (null, throwable), while start and clear events are ignored.
 */
package app.util3

import android.graphics.drawable.Drawable
import android.widget.ImageView
import app.settings.ImageTarget

class DrawableResultCallback(
    private val callback: ((drawable: Drawable?, throwable: Throwable?) -> Unit)?
) : ImageTarget<Drawable> {

    override fun onLoadStarted(placeholderDrawable: Drawable?) {}

    override fun onLoadFailed(throwable: Throwable?) {
        callback?.invoke(null, throwable)
    }

    override fun onResourceReady(imageView: ImageView?, resource: Drawable) {
        callback?.invoke(resource, null)
    }

    override fun onLoadCleared() {}
}
