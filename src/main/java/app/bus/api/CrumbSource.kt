package app.bus.api

/**
 * Blocking access to crumb tokens.
 */
fun interface CrumbSource {
    /**
     * Blocks the caller until a crumb is available, so keep it off the main thread.
     */
    fun getCrumbSynchronously(): String
}
