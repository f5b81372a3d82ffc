/*
 * Converts density-independent pixels to whole pixels with the context's display metrics, dropping
 * any fraction.
 */
package app.common

import android.content.Context
import android.util.TypedValue

object DensityUtil {
    fun dpToPx(context: Context, dp: Float): Int {
        val r = context.resources
        val px: Float =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp, r.displayMetrics
            )
        return px.toInt()
    }
}
