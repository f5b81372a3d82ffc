/*
 * Maps each screen to its navigation route string and looks screens up by that string.
 */
package app.nav

enum class ScreenRoute(val route: String) {
    DashBoard("dashboard"),
    EstimationExit("estimationExit"),
    Estimation("estimation"),
    Tracker("tracker"),
    RouteSearch("routeSearch"),
    PassBy("passby"),
    Bike("bike");

    companion object {
        /**
         * associateBy keeps the last entry for a key, so the route strings must stay distinct.
         */
        private val byRoute = entries.associateBy { it.route }

        /**
         * Returns null for any string that matches no entry.
         */
        fun fromRoute(name: String): ScreenRoute? = byRoute[name]
    }
}
