package androidx.media

/**
 * Receives what a MediaBrowserServiceCompat sends for one browse or search request.
 */
class BrowseResult<T> : MediaBrowserServiceCompat.Result<T>("test") {
    var sent = false
        private set
    var value: T? = null
        private set

    override fun onResultSent(result: T?) {
        sent = true
        value = result
    }
}
