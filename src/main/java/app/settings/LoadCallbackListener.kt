/*
 * Relays Glide's request results to an optional ImageTarget, together with the ImageView the
 * request was built for.
 */
package app.settings

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class LoadCallbackListener(
    private val target: ImageTarget<Drawable>?,
    private val view: ImageView?,
) : RequestListener<Drawable> {
    override fun onResourceReady(
        resource: Drawable,
        model: Any,
        request: Target<Drawable>?,
        dataSource: DataSource,
        bool: Boolean,
    ): Boolean {
        target?.onResourceReady(view, resource) ?: target?.onLoadFailed(null)

        // Returning false lets Glide go on to deliver the drawable to its own target as well.
        return false
    }

    override fun onLoadFailed(
        exception: GlideException?,
        model: Any?,
        request: Target<Drawable>,
        bool: Boolean,
    ): Boolean {
        target?.onLoadFailed(exception)

        // Here too, false keeps Glide's normal failure handling, such as showing an error
        // drawable.
        return false
    }
}
