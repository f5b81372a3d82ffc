package ui.error

/**
 * As a fun interface, it can be supplied as a lambda.
 */
fun interface ErrorListener {
    fun onError(source: CookieStoreProvider, error: Throwable)
}
