package com.quatador.mobile.client.android.abu.bus.model

/**
 * One page of the editorial breaking-news stream, as the stream_view API returns it.
 */
data class BreakingNews(
    val data: BreakingNewsData? = null,
) {
    data class BreakingNewsData(
        val blendedStream: BlendedStream? = null,
    ) {
        data class BlendedStream(
            val stream: List<Stream>? = null,
            val pagination: Pagination? = null,
        ) {
            data class Stream(
                val contentType: String? = null,
                val content: Content? = null,
            )

            data class Pagination(
                val uuids: String? = null,
                val remainingCount: Int? = null,
            )
        }
    }

    data class Content(
        val title: String = "",
        val pubDate: String? = null,
        val modifiedTime: String? = null,
        val providerContentUrl: String? = null,
        val clickThroughUrl: Link? = null,
        val canonicalUrl: Link? = null,
        val thumbnail: Thumbnail? = null,
    )

    data class Link(val url: String? = null)

    data class Thumbnail(
        val originalUrl: String? = null,
        val resolutions: List<Resolution>? = null,
    ) {
        data class Resolution(val url: String? = null, val width: Int = 0)

        /**
         * The widest resolution, or the original when there is none.
         */
        fun findImageUrl(): String? =
            resolutions?.filter { !it.url.isNullOrEmpty() }?.maxByOrNull { it.width }?.url ?: originalUrl
    }
}

/**
 * Request body asking the stream for the page after the given one.
 */
data class BreakingPagination(
    val uuids: String?,
    val remainingCount: Int?,
)

fun BreakingNews.BreakingNewsData.BlendedStream.Pagination.toBreakingPagination() =
    BreakingPagination(uuids, remainingCount)
