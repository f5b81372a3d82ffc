package app.podcast.model

/**
 * Region whose podcast catalogue is asked for; its name goes into the API requests.
 */
enum class Region2 {
    TW
}
