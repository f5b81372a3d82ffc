package dashboard

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import androidx.core.text.HtmlCompat
import app.bus.repository.ConfigSnapshot
import app.podcast.model.DiscoverChannelModule
import app.podcast.model.DiscoverModule
import app.podcast.model.DiscoverPlaylistModule
import app.settings.AppEnvironment
import app.settings.BuildType
import com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion
import podcast2.PodcastHelper

class DashboardFetchPromotionUseCase(
    private val configRepository: ConfigSnapshot = ConfigSnapshot()
) {

    suspend operator fun invoke(): ImmutableList<DashboardPromotion> {
        val promotions = mutableListOf<DashboardPromotion>()
        // Each config yields at most one promotion; configs whose promotion is null are dropped,
        // so the result may be empty.
        for (config in configRepository.jsonConfigs) {
            val promotion = DashboardPromotion.create(config) {
                val modules = PodcastHelper.fetchModules(1)
                (modules ?: emptyList()).firstOrNull()?.let { toPromotion(it) }
            }
            promotion?.let { promotions.add(it) }
        }
        return promotions.toImmutableList()
    }

    private fun toPromotion(module: DiscoverModule): DashboardPromotion? {
        return when (module) {
            is DiscoverChannelModule -> {
                // Only the first podcast is checked; if its title or artist is empty, no promotion
                // is made and later entries are not tried.
                module.podcastList.firstOrNull()?.takeIf {
                    it.podcastTitle.isNotEmpty() && it.artistName.isNotEmpty()
                }?.let { info ->
                    DashboardPromotion.createPodcast(
                        text = info.podcastTitle.stripHtml(),
                        description = info.artistName.stripHtml(),
                        avatar = info.cover,
                        payload = "",
                        searchTerm = info.podcastTitle.stripHtml(),
                        podcastId = info.podcastId,
                        episodeId = null
                    )
                }
            }
            is DiscoverPlaylistModule -> {
                // Only the first episode is checked. The search term is the podcast title, not the
                // episode title.
                module.episodeList.firstOrNull()?.takeIf {
                    it.title.isNotEmpty() && it.artistName.isNotEmpty()
                }?.let { episode ->
                    DashboardPromotion.createPodcast(
                        text = episode.title.stripHtml(),
                        description = episode.artistName.stripHtml(),
                        avatar = episode.coverUrl,
                        payload = "",
                        searchTerm = episode.podcastTitle.stripHtml(),
                        podcastId = episode.podcastId,
                        episodeId = episode.episodeId
                    )
                }
            }
            else -> {
                // Unknown module types fail loudly in debug builds and are silently dropped in
                // other builds.
                if (AppEnvironment.instance.buildType == BuildType.Debug) {
                    error("unknow class for $module")
                } else {
                    null
                }
            }
        }
    }

    /**
     * Removes markup and decodes entities, e.g. "Tom &amp; Jerry" becomes "Tom & Jerry".
     */
    private fun String.stripHtml(): String {
        return HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
    }
}
