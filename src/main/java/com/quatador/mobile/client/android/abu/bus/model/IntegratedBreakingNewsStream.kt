package com.quatador.mobile.client.android.abu.bus.model

/**
 * Bus breaking news and highlighted news, fetched together for the dashboard.
 */
data class IntegratedBreakingNewsStream(
    val data: Data? = null,
) {
    data class Data(
        val busBreakingNews: BreakingNews.BreakingNewsData.BlendedStream? = null,
        val hlBreakingNews: HLBreakingNews? = null,
    )
}
