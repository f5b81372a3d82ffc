/*
 * Static accessor that returns TransitClientProvider's TransitService on each call.
 */
package app.bus.api

import app.network.retrofit.TransitClientProvider
import app.network.retrofit.TransitService

class Services {
    companion object {
        fun getConfig(): TransitService {
            return TransitClientProvider.getTransitService()
        }
    }
}
