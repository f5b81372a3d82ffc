package app.pageconfig

import android.content.Context
import com.valsatec.android.podcast.core.utils.view.ErrorFrameLayout

/**
 * Makes the view that a podcast page shows when it has nothing to show.
 */
interface PctViewFactory {
    fun createView(context: Context): ErrorFrameLayout

    fun createEmptyView(context: Context): ErrorFrameLayout = createView(context)
    fun create(context: Context): ErrorFrameLayout = createView(context)
    fun createErrorView(context: Context): ErrorFrameLayout = createView(context)
}

typealias ErrorViewCreator = PctViewFactory
