package app.pageconfig

/**
 * Common page configuration.
 */
data class PCTCommonPageConfig(
    val showShareButton: Boolean = false
)
