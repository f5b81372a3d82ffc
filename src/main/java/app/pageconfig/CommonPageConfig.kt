package app.pageconfig

/**
 * Common page configuration.
 */
data class CommonPageConfig(
    val showShareButton: Boolean = false,
    val isDarkMode: Boolean = false
)
