/*
 * Podcast error codes, and a Serializable error that pairs a code with an optional message.
 */
package app.podcast.model

import java.io.Serializable

enum class PodcastErrorCode {
    NO_INTERNET,
    NO_CONTENT,
    API_REQUEST_ERROR,
    SEARCH_NO_MATCHED_ITEMS,
    NO_FOLLOWED_ITEMS,
    PLAYER_ERROR
}

data class PodcastError(val errorCode: PodcastErrorCode, val message: String? = null) : Serializable
