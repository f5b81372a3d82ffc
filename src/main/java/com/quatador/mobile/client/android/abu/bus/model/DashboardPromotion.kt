package com.quatador.mobile.client.android.abu.bus.model

import org.json.JSONObject

/**
 * A card in the dashboard's promotion row: a promotion from the remote config, or a podcast.
 */
sealed class DashboardPromotion {

    data class Normal(
        val name: String,
        val title: String,
        val description: String,
        val icon: String,
        val url: String,
    ) : DashboardPromotion()

    data class Podcast(
        val title: String,
        val artistName: String,
        val coverUrl: String,
        val payload: String,
        val searchTerm: String,
        val podcastId: String,
        val episodeId: String?,
    ) : DashboardPromotion()

    companion object {
        /**
         * A config of type "podcast" takes its card from [podcast]; any other type is read from
         * the config's own fields, and one without a title gives no card.
         */
        suspend fun create(config: JSONObject, podcast: suspend () -> DashboardPromotion?): DashboardPromotion? {
            if (config.optString("type") == "podcast") {
                return podcast()
            }
            val title = config.optString("title")
            if (title.isEmpty()) {
                return null
            }
            return Normal(
                name = config.optString("name", title),
                title = title,
                description = config.optString("description"),
                icon = config.optString("icon"),
                url = config.optString("url"),
            )
        }

        fun createPodcast(
            text: String,
            description: String,
            avatar: String,
            payload: String,
            searchTerm: String,
            podcastId: String,
            episodeId: String?,
        ): DashboardPromotion = Podcast(text, description, avatar, payload, searchTerm, podcastId, episodeId)
    }
}
