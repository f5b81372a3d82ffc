/*
 * Lets this client act as a PctHelper: getModule hands its id unchanged to getDiscoverModules.
 */
package service

import app.podcast.model.DiscoverModule
import app.submodule.PctHelper

interface DataApiClient : PctHelper {
    suspend fun getDiscoverModules(i: Int): List<DiscoverModule>

    override suspend fun getModule(espId: Int): List<DiscoverModule>? = getDiscoverModules(espId)
}
