/*
 * Abstracts loading an image into an ImageView. loadImage takes a nullable url, target, aspect
 * ratio, placeholder and Callback, and load is a shortcut that passes no ratio and no placeholder.
 * Listener and LoadCallback both implement Callback by forwarding to their own methods, so either
 * one can be passed to loadImage.
 */
package app.pageconfig

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView

interface ImageLoader {
    interface ImageLoadCallback {
        fun onSuccess(view: ImageView, bitmap: Bitmap)
        fun onError(view: ImageView, throwable: Throwable)
    }

    interface Callback {
        fun onSuccess(view: ImageView?, bitmap: Bitmap?)
        fun onError(view: ImageView?, throwable: Throwable?)
    }

    interface Listener : Callback {
        fun onLoadFailed(view: ImageView?, error: Throwable?)
        fun onLoaded(view: ImageView?, bitmap: Bitmap?)

        override fun onSuccess(view: ImageView?, bitmap: Bitmap?) = onLoaded(view, bitmap)
        override fun onError(view: ImageView?, throwable: Throwable?) = onLoadFailed(view, throwable)
    }

    /**
     * onSuccess is dropped unless both view and bitmap are non-null, and onError is dropped when
     * view is null, so the methods here only ever receive a non-null view.
     */
    interface LoadCallback : Callback {
        fun onLoadFailed(view: ImageView, e: Throwable?)
        fun onLoadSuccess(view: ImageView, bitmap: Bitmap)

        override fun onSuccess(view: ImageView?, bitmap: Bitmap?) {
            if (view != null && bitmap != null) onLoadSuccess(view, bitmap)
        }

        override fun onError(view: ImageView?, throwable: Throwable?) {
            if (view != null) onLoadFailed(view, throwable)
        }
    }

    fun loadImage(
        url: String?,
        view: ImageView? = null,
        ratio: Float? = null,
        placeHolder: Drawable? = null,
        callback: Callback? = null
    )

    fun load(url: String?, view: ImageView? = null, listener: Callback? = null) =
        loadImage(url, view, null, null, listener)
}
