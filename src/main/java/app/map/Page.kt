/*
 * Maps each page variant and its starting or destination side to three string keys: input, map and
 * reset. Every key is derived from one flag, so two pages with equal flags and the same subclass
 * give identical keys and are equal as data classes.
 */
package app.map

sealed class Page {
    abstract val inputKey: String
    abstract val mapKey: String
    abstract val resetKey: String

    /**
     * isStarting picks the suffix, e.g. NearbyPage(false).resetKey is
     * "nearby_stops_reset_destination".
     */
    data class NearbyPage(val isStarting: Boolean) : Page() {
        override val inputKey: String
            get() = if (isStarting) "nearby_stops_input_starting" else "nearby_stops_input_destination"

        override val mapKey: String
            get() = if (isStarting) "nearby_stops_map_starting" else "nearby_stops_map_destination"

        override val resetKey: String
            get() = if (isStarting) "nearby_stops_reset_starting" else "nearby_stops_reset_destination"
    }

    /**
     * Same pattern with a different prefix, e.g. DirectionPage(true).mapKey is
     * "route_planning_map_starting".
     */
    data class DirectionPage(val isStarting: Boolean) : Page() {
        override val inputKey: String
            get() = if (isStarting) "route_planning_input_starting" else "route_planning_input_destination"

        override val mapKey: String
            get() = if (isStarting) "route_planning_map_starting" else "route_planning_map_destination"

        override val resetKey: String
            get() = if (isStarting) "route_planning_reset_starting" else "route_planning_reset_destination"
    }

}
