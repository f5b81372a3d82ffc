/*
 * A suspending lookup of the DiscoverModule list for an espId; the result may be null.
 */
package app.submodule

import app.podcast.model.DiscoverModule

interface PctHelper {
    suspend fun getModule(espId: Int): List<DiscoverModule>?
}
