/*
 * Turns a suggestion reply into a POIResult by keeping the query and mapping each suggestion that
 * has both coordinates to a POIData.
 */
package com.quatador.mobile.client.android.abu.bus.model

/**
 * Place suggestions for a typed query: places, addresses and stops with their coordinates.
 * Entries without coordinates are dropped.
 */
data class GossipAPIData(
    val query: String? = null,
    val results: List<Suggestion>? = null,
) {
    data class Suggestion(
        val name: String? = null,
        val address: String? = null,
        val latitude: Double? = null,
        val longitude: Double? = null,
        val type: String? = null,
    )

    fun toPOIResult(): POIResult = POIResult(
        query.orEmpty(),
        results.orEmpty().mapNotNull { s ->
            val lat = s.latitude ?: return@mapNotNull null
            val lng = s.longitude ?: return@mapNotNull null
            /**
             * The match ignores case: "stop" and "Stop" both give TYPE_STOP, and a null or unknown
             * type falls back to TYPE_POI.
             */
            val type = when (s.type?.uppercase()) {
                "STOP" -> POIData.Type.TYPE_STOP
                "ADDRESS" -> POIData.Type.TYPE_ADDRESS
                else -> POIData.Type.TYPE_POI
            }
            /**
             * POIData takes longitude before latitude here.
             */
            POIData(s.name.orEmpty(), lng, lat, s.address.orEmpty(), type)
        },
    )
}
