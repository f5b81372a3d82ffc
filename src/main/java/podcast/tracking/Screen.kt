/*
 * Names each screen for the subsection parameter and resolves its numeric id through the track
 * delegate's counters.
 */
package podcast.tracking

import app.pageconfig.PctSdk

public enum class Screen(val screenName: String) {
    MINI_PLAYER("mini_player"),
    DISCOVERY_PAGE("discover_page"),
    PODCAST_PAGE("podcast_page"),
    EPISODE_PAGE("episode_page"),
    MY_FOLLOW_PAGE("myfollow_page"),
    SEARCH_ASSIST_PAGE("assist_page"),
    SEARCH_RESULT_PAGE("srp_page");

    /**
     * Computed on every read: each Screen maps to the ScreenId of the same name, and getValue
     * throws if the counters map has no entry for it.
     */
    val screenId: Long
        get() {
            val id = when(this) {
                MINI_PLAYER -> ScreenId.MINI_PLAYER
                DISCOVERY_PAGE -> ScreenId.DISCOVERY_PAGE
                PODCAST_PAGE -> ScreenId.PODCAST_PAGE
                EPISODE_PAGE -> ScreenId.EPISODE_PAGE
                MY_FOLLOW_PAGE -> ScreenId.MY_FOLLOW_PAGE
                SEARCH_ASSIST_PAGE -> ScreenId.SEARCH_ASSIST_PAGE
                SEARCH_RESULT_PAGE -> ScreenId.SEARCH_RESULT_PAGE
            }
            return PctSdk.config.trackDelegate.getCounters().getValue(id)
        }
}
