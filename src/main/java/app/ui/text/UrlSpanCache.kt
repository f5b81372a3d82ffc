package app.ui.text

import android.text.style.URLSpan
import app.text.UrlSource
import java.util.WeakHashMap

internal class UrlSpanCache {

    /**
     * Weak keys drop entries once a source is unreachable; equal sources share one span.
     */
    private val cache = WeakHashMap<UrlSource, URLSpan>()

    fun getUrlSpan(source: UrlSource): URLSpan =
        cache.getOrPut(source) { URLSpan(source.url) }
}
