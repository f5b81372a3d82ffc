package app.pageconfig

/**
 * The podcast settings of the host app and the image shown where a podcast has none.
 */
class ConfigResult(
    val podcastConfig: Any?,
    val placeholderImage: Int
)
