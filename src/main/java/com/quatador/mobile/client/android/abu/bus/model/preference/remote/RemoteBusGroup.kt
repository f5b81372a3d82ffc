/*
 * Tracked-bus groups in the preference server's form. The totals default to the list sizes, and a
 * null bus list counts as zero.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference.remote

data class RemoteBusGroup(
    val busGroups: List<BusGroup> = emptyList(),
    val resultsTotal: Int = busGroups.size,
) {
    data class BusGroup(
        val id: Int? = null,
        val label: String = "",
        val buses: List<Bus>? = emptyList(),
        val busCount: Int = buses?.size ?: 0,
        val busTotal: Int = buses?.size ?: 0,
    ) {
        data class Bus(
            val alias: String = "",
            val licensePlate: String = "",
            val id: Int? = null,
        )
    }
}
