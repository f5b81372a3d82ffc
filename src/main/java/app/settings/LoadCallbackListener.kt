package app.settings

import android.graphics.drawable.Drawable
import android.widget.ImageView

class LoadCallbackListener(
    private val target: ImageTarget<Drawable>?,
    private val view: ImageView?,
) : k3.h_2<Drawable> {
    override fun onResourceReady(
        resource: Drawable,
        model: Any,
        request: l3.h_2<Drawable>?,
        dataSource: S2.a_2,
        bool: Boolean,
    ): Boolean {
        target?.onResourceReady(view, resource) ?: target?.onLoadFailed(null)

        // Returning false lets Glide carry on normally, so an ImageView target still receives the
        // drawable.
        return false
    }

    override fun onLoadFailed(
        exception: U2.q_2?,
        model: Any?,
        request: l3.h_2<Drawable>,
        bool: Boolean,
    ): Boolean {
        target?.onLoadFailed(exception)

        // false again, so the target's own failure handling still runs.
        return false
    }
}
