/*
 * Holds the parameter keys and fixed values EventBuilder writes into each event's parameter map;
 * several builder methods share categoryKey.
 */
package podcast.tracking

object AnalyticsKeys {
    val sectionKey = "p_sec"
    val subsectionKey = "p_subsec"
    val categoryKey = "pstcat"
    val keywordKey = "slk"

    // value
    val sdkName = "podcastsdk"
    val playValue = "play"
    val pauseValue = "pause"

    val elementKey = "elm"
    val followValue = "follow"
    val unfollowValue = "unfollow"
}
