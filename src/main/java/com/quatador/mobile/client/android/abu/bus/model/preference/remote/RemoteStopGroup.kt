/*
 * Stop favourite groups in the preference server's form. A stop is named by route key, path id and
 * stop id, and id is its server-side entry.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference.remote

data class RemoteStopGroup(
    val stopGroups: List<StopGroups> = emptyList(),
    val resultsTotal: Int = stopGroups.size,
) {
    data class StopGroups(
        val id: Int? = null,
        val name: String = "",
        val stops: List<Stop> = emptyList(),
    ) {
        data class Stop(
            val id: Int? = null,
            val stopId: Int = 0,
            val name: String = "",
            val route: Int = 0,
            val pathId: Int = 0,
        )
    }
}
