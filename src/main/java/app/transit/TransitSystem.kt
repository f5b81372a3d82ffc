/*
 * Maps numeric transit system ids to systems and their label resources, falling back to UNKNOWN
 * for ids it does not know.
 */
package app.transit

import app.resources2.ResourceIds

/**
 * Several systems share one label resource, such as every bike system using ResourceIds.J1.
 */
enum class TransitSystem(
    val id: Int,
    val labelRes: Int,
) {
    UNKNOWN(0, 0),
    TAIPEI_METRO(1, ResourceIds.L1),
    KAOHSIUNG_METRO(2, ResourceIds.L1),
    TAIWAN_HIGH_SPEED_RAILWAY(3, ResourceIds.K1),
    TAIWAN_RAILWAY(4, ResourceIds.M1),
    YOUBIKE(5, ResourceIds.J1),
    CITYBIKE(6, ResourceIds.J1),
    MOOVO_BIKE(7, ResourceIds.J1),
    T_BIKE(8, ResourceIds.J1),
    DANHAI_LIGHT_RAIL(9, ResourceIds.L1),
    TAICHUNG_METRO(10, ResourceIds.L1),
    KAOHSIUNG_LIGHT_RAIL(11, ResourceIds.L1),
    TAOYUAN_METRO(12, ResourceIds.L1),
    KINMEN_YOU_BIKE(13, ResourceIds.J1),
    NEW_TAIPEI_METRO(14, ResourceIds.L1),
    ANKENG_LIGHT_RAIL(15, ResourceIds.L1),
    ;

    companion object {
        /**
         * Looks through the entries in order and returns the first one with a matching id. For
         * example, fromId(4) gives TAIWAN_RAILWAY, while fromId(99) gives UNKNOWN.
         */
        fun fromId(id: Int): TransitSystem =
            TransitSystem.entries
                .find { it.id == id }
                ?: TransitSystem.UNKNOWN
    }
}
