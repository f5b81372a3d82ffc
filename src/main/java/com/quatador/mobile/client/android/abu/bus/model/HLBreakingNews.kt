package com.quatador.mobile.client.android.abu.bus.model

/**
 * The highlighted news list that comes beside the bus breaking news.
 */
data class HLBreakingNews(
    val stream: List<Stream?>? = null,
) {
    data class Stream(val content: Content? = null)

    data class Content(
        val title: String? = null,
        val clickThroughUrl: BreakingNews.Link? = null,
        val canonicalUrl: BreakingNews.Link? = null,
    )
}
