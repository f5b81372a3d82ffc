/*
 * Wraps an optional ImageTarget in a Glide CustomTarget of fixed width and height. Only the
 * load-start event is passed on to the ImageTarget; the ready and cleared callbacks do nothing.
 */
package app.settings

import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class CallbackTarget(
    private val target: ImageTarget<Drawable>?,
    width: Int,
    height: Int,
) : CustomTarget<Drawable>(width, height) {
    override fun onLoadStarted(placeholder: Drawable?) {
        target?.onLoadStarted(placeholder)
    }

    override fun onResourceReady(
        resource: Drawable,
        loadingTarget: Transition<in Drawable>?,
    ) { }

    override fun onLoadCleared(placeholder: Drawable?) { }
}
