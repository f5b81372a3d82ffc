/*
 * Models breaking-news entries as a closed hierarchy of title and URL pairs, where each subclass
 * fixes its own category string through the private constructor.
 */
package app.news

sealed class BreakingNewsItem private constructor(
    open val title: String,
    open val url: String,
    val category: String
) {
    data class BusBreakingItem(
        override val title: String,
        override val url: String
    ) : BreakingNewsItem(title, url, "breaking_news")

    data class HLBreakingItem(
        override val title: String,
        override val url: String
    ) : BreakingNewsItem(title, url, "hl_news")
}
