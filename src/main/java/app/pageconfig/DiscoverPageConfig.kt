/*
 * Holds discover page settings: the channel layout, where the recently played module sits relative
 * to the first editorial module, whether a header search button shows, and an optional handler for
 * it.
 */
package app.pageconfig

data class DiscoverPageConfig(
    val channelLayoutType: ChannelLayoutType = ChannelLayoutType.Carousel,
    val recentPlayedModulePosition: RecentPlayedModulePosition = RecentPlayedModulePosition.BelowFirstEditorialModule,
    val enableHeaderSearchButton: Boolean = false,
    val eventHandler: EventHandler? = null
) {

    enum class ChannelLayoutType {
        Carousel,
        Grid,
    }

    enum class RecentPlayedModulePosition {
        AboveFirstEditorialModule,
        BelowFirstEditorialModule
    }

    interface EventHandler {
        fun onSearchClick()
    }
}
