package app.bus.api

import app.network.retrofit.PreferenceClientProvider
import kotlinx.coroutines.runBlocking

/**
 * Reads the current session crumb token.
 *
 * [getCrumbSynchronously] blocks the calling thread; [getCrumb] suspends.
 * Both return an empty string when the crumb cannot be fetched.
 */
object CrumbProvider : CrumbSource {
    /**
     * runBlocking holds this thread until the crumb request completes.
     */
    override fun getCrumbSynchronously(): String =
        runBlocking {
            getCrumb()
        }

    /**
     * Any failure or null body yields an empty string.
     */
    suspend fun getCrumb(): String =
        PreferenceClientProvider.client.getCrumb()!!
            .getOrNull()
            ?.crumb
            .orEmpty()
}
