/*
 * Memoizes fonts by resource id in one companion-level SparseArray that lasts for the whole
 * process.
 */
package app.settings

import android.content.Context
import android.graphics.Typeface
import android.util.SparseArray
import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat

class TypefaceCache {
    companion object {
        private var cache = SparseArray<Typeface>()

        @JvmStatic
        fun getTypeface(context: Context, @FontRes fontId: Int): Typeface =
            cache.get(fontId) ?: ResourcesCompat.getFont(context, fontId)!!
                .also {
                    cache.put(fontId, it)
                }
    }
}
