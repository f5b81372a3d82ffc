/*
 * A no-op ImageTarget whose callbacks do nothing, so open subclasses override only the ones they
 * need.
 */
package app.settings

import android.graphics.drawable.Drawable
import android.widget.ImageView

open class EmptyImageTarget<T> : ImageTarget<T> {

    override fun onLoadStarted(placeHolder: Drawable?) {}

    override fun onResourceReady(imageView: ImageView?, resource: T) {}

    override fun onLoadFailed(throwable: Throwable?) {}

    override fun onLoadCleared() {}
}
