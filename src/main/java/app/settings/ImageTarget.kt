/*
 * Callback contract for an image load: start with a placeholder, success into a view, failure, and
 * clearing.
 */
package app.settings

import android.graphics.drawable.Drawable
import android.widget.ImageView

interface ImageTarget<T> {
    fun onLoadStarted(placeholder: Drawable?)
    fun onResourceReady(view: ImageView?, resource: T)
    fun onLoadFailed(error: Throwable?)
    fun onLoadCleared()
}
