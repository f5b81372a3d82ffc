package directions.ui

data class DirectionOptionResult(
    val transitBus: Boolean,
    val transitMetro: Boolean,
    val transitTrain: Boolean,
    val routeType: Int
) {
    /**
     * Converts the transit mode map and route type into a DirectionOptionResult data class.
     *
     * @param transit A map whose keys are the selected transit modes (0 bus, 1 metro, 2 train).
     * @param routeType The selected route type.
     * @return A DirectionOptionResult object representing the transit modes and route type.
     */
    companion object {
        // Convert the transit map and route type into a DirectionOptionResult data class
        fun fromTransitMap(
            transit: Map<Int, Int>,
            routeType: Int
        ): DirectionOptionResult {
            // Only key presence counts; values and keys outside 0–2 are ignored. Example: {0=0,
            // 2=2} gives bus and train true, metro false; an empty map gives all false.
            return DirectionOptionResult(
                transitBus = transit.containsKey(0),
                transitMetro = transit.containsKey(1),
                transitTrain = transit.containsKey(2),
                routeType = routeType
            )
        }
    }
}
