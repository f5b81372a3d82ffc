/*
 * Reuses one URLSpan per URL annotation, and weak keys let entries drop once an annotation is no
 * longer referenced elsewhere.
 */
package app.ui.text

import android.text.style.URLSpan
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.UrlAnnotation as UrlSource
import java.util.WeakHashMap

@OptIn(ExperimentalTextApi::class)
internal class UrlSpanCache {

    private val cache = WeakHashMap<UrlSource, URLSpan>()

    fun getUrlSpan(source: UrlSource): URLSpan =
        cache.getOrPut(source) { URLSpan(source.url) }
}
