package app.settings

import android.graphics.drawable.Drawable

/**
 * Fixed-size target for preloads. It only reports the start of a load, and the drawable reaches
 * the caller through LoadCallbackListener.
 */
class CallbackTarget(
    private val target: ImageTarget<Drawable>?,
    width: Int,
    height: Int,
) : l3.c_2<Drawable>(width, height) {
    override fun a(placeholder: Drawable?) {
        target?.onLoadStarted(placeholder)
    }

    override fun d(
        resource: Drawable,
        loadingTarget: m3.b_2<in Drawable>?,
    ) { }
}
