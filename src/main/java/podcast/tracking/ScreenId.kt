/*
 * Keys for the track delegate's counters map, one per Screen.
 */
package podcast.tracking

enum class ScreenId {
    MINI_PLAYER,
    DISCOVERY_PAGE,
    PODCAST_PAGE,
    EPISODE_PAGE,
    MY_FOLLOW_PAGE,
    SEARCH_ASSIST_PAGE,
    SEARCH_RESULT_PAGE,
}
