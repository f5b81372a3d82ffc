package app.pageconfig

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView

interface ImageLoader {
    interface ImageLoadCallback {
        fun onSuccess(view: ImageView, bitmap: Bitmap)
        fun onError(view: ImageView, throwable: Throwable)
    }

    /**
     * Only url is required; view, ratio, placeHolder and callback default to null.
     */
    fun loadImage(
        url: String,
        view: ImageView? = null,
        ratio: Float? = null,
        placeHolder: Drawable? = null,
        callback: ImageLoadCallback? = null
    )
}
