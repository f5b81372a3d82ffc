/*
 * Enumerates four dashboard sections, each bundling an icon resource, a title resource and a color
 * resource with a SectionKey that identifies it by string.
 */
package app.bus.dashboard

import app.resources2.ColorResources
import app.resources2.ResourceIds
import app.resources2.ResourceIds2

enum class Section(
    val iconRes: Int,
    val titleRes: Int,
    val sectionRes: Int,
    val key: SectionKey
) {
    RouteSearch(
        iconRes = ResourceIds.b0,
        titleRes = ResourceIds2.D0,
        sectionRes = ColorResources.g,
        key = SectionKey.RouteSearch
    ),
    Nearby(
        iconRes = ResourceIds.Z,
        titleRes = ResourceIds2.C0,
        sectionRes = ColorResources.J,
        key = SectionKey.Nearby
    ),
    Direction(
        iconRes = ResourceIds.V,
        titleRes = ResourceIds2.A0,
        sectionRes = ColorResources.N,
        key = SectionKey.Directions
    ),
    ObneNex(
        iconRes = ResourceIds.W,
        titleRes = ResourceIds2.B0,
        sectionRes = ColorResources.Q,
        key = SectionKey.ObneNex,
    );

    /**
     * Each key string is set here and does not follow the enum name, so Direction maps to
     * Directions and its string route_planning.
     */
    enum class SectionKey(val key: String) {
        RouteSearch("bus_route_search"),
        Nearby("nearby_stops"),
        Directions("route_planning"),
        ObneNex("my_stops"),
    }
}
