/*
 * Frame layout base class that forwards each non-null error assigned to its error property to the
 * subclass's onErrorChanged; assigning null only clears the stored value, with no callback.
 */
package com.valsatec.android.podcast.core.utils.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import app.podcast.model.PodcastError

abstract class ErrorFrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    interface EventHandler

    var eventHandler: EventHandler? = null

    var error: PodcastError? = null
        set(v) {
            field = v
            if (v != null) {
                onErrorChanged(v)
            }
        }

    abstract fun onErrorChanged(error: PodcastError)

}
