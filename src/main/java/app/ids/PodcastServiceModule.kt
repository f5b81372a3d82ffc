package app.ids

import app.podcast.rawdata.PodcastApiClient
import app.podcast.database.PodcastDatabaseProvider
import app.podcast.model.DiscoverModule
import app.coroutines.e0_2
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.podcast.DiscoveryModule
import app.podcast.toEpisodesModel
import app.podcast.toPodcastModel
import sdk.PodcastSdk
import service.DataApiClient
import service.ServiceModule

class PodcastServiceModule : ServiceModule {

    override fun deleteAllPlayRecords() {
        // Runs on GlobalScope, so this returns at once and the delete outlives any caller.
        GlobalScope.launch(e0_2.b()) {
            PodcastDatabaseProvider
                .getDatabase(PodcastSdk.configuration().applicationContext())
                .podcastDao()
                .clear()
        }
    }

    override fun getDataApiClient(): DataApiClient {
        // Returns a new client on each call.
        return PodcastDataApiClient()
    }

    class PodcastDataApiClient : DataApiClient {
        override suspend fun getDiscoverModules(i: Int): List<DiscoverModule> {
            val modules = PodcastApiClient.getDiscovery(i)
            val result = mutableListOf<DiscoverModule>()
            for (it in modules) {
                // Only playlist and channel modules are kept, in their original order. Other types
                // are dropped.
                when (it.type) {
                    DiscoveryModule.ModuleType.PLAYLIST -> result.add(it.toEpisodesModel())

                    DiscoveryModule.ModuleType.CHANNEL -> result.add(it.toPodcastModel())

                    else -> {}
                }
            }
            // An empty discovery response gives an empty list.
            return result
        }
    }
}
