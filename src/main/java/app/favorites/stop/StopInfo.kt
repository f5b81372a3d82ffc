/*
 * Pairs a stop with a validity flag, and the companion gives Java callers static factory methods.
 */
package app.favorites.stop

import app.model.Stop

data class StopInfo(val stop: Stop, val valid: Boolean) {
    companion object {
        @JvmStatic
        fun create(stop: Stop, valid: Boolean): StopInfo = StopInfo(stop, valid)

        /**
         * Builds the Stop from its route, path and stop fields, and passes 0 and 0.0 for the last
         * three Stop arguments.
         */
        @JvmStatic
        fun create(
            provider: String,
            routeKey: Int,
            routeName: String,
            pathId: Int,
            pathName: String,
            stopId: Int,
            stopName: String,
            valid: Boolean,
        ): StopInfo = StopInfo(
            Stop(provider, routeKey, routeName, pathId, pathName, stopId, stopName, 0, 0.0, 0.0),
            valid,
        )
    }
}
